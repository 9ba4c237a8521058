/*
 * Listens to the panel's slide-out animation and acts only at its end: the menu layout is set GONE
 * and the activity finishes. Start and repeat do nothing.
 */
package cn.brivovia.gamemanager.activity;

import android.view.View;
import android.view.animation.Animation;

/**
 * Once the panel has slid out, it stays hidden and the assistant finishes.
 */
class HideAnimationListener implements Animation.AnimationListener {
    final AssistantActivity activity;

    HideAnimationListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        activity.menuLayout.setVisibility(View.GONE);
        activity.finish();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
