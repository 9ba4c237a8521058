/*
 * Handles a tap on one article entry: the entry's tag names the article, which the activity
 * records as clicked, restyles in place and then opens.
 */
package cn.brivovia.gamemanager.activity;

import android.view.View;
import android.widget.TextView;

/**
 * An article button: remembers the click, takes the clicked style and opens the article.
 */
class ArticleClickListener implements View.OnClickListener {
    final AssistantActivity activity;

    ArticleClickListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The view's tag must hold the article id as a String, and the view must be a TextView for
        // the cast two lines down.
        String articleId = (String) v.getTag();
        activity.recordClicked(articleId);
        v.setBackgroundResource(activity.clickedSelector);
        ((TextView) v).setTextColor(activity.clickedTextColor);
        activity.openArticle(articleId, true);
    }
}
