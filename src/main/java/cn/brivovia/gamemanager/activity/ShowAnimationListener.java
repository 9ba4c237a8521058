package cn.brivovia.gamemanager.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * Article page animation: sliding in, the page is visible from the start; sliding out, it is
 * hidden, destroyed and removed at the end, so the next article builds a fresh page.
 */
class ShowAnimationListener implements Animation.AnimationListener {
    final AssistantActivity activity;
    final boolean visible;

    ShowAnimationListener(AssistantActivity activity, boolean visible) {
        this.activity = activity;
        this.visible = visible;
    }

    @Override
    public void onAnimationStart(Animation animation) {
        if (visible && activity.articlePage != null) {
            activity.articlePage.getView().setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!visible && activity.articlePage != null) {
            View view = activity.articlePage.getView();
            view.setVisibility(View.GONE);
            activity.articlePage.destroy();
            activity.menuLayout.removeView(view);
            activity.articlePage = null;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
