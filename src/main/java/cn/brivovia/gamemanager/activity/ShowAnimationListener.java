/*
 * One class serves both article animations. With visible true it acts at the start of a slide-in,
 * with visible false at the end of a slide-out. Each calls setArticleVisible with false as its
 * second argument.
 */
package cn.brivovia.gamemanager.activity;

import android.view.animation.Animation;

/**
 * Article page animation: sliding in, the page is visible from the start; sliding out, it is
 * hidden, destroyed and removed at the end (the activity's direct path), so the next article builds
 * a fresh page.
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
        // The null check skips a page that is already gone when the animation starts.
        if (visible && activity.articlePage != null) {
            activity.setArticleVisible(true, false);
        }
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Hidden only at the end, so the page stays on screen while it slides out.
        if (!visible && activity.articlePage != null) {
            activity.setArticleVisible(false, false);
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
