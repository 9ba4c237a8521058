/*
 * Acts only when the panel's slide-in ends, by calling ReloadClickListener's onClick directly.
 */
package cn.brivovia.gamemanager.activity;

import android.view.animation.Animation;

/**
 * Once the panel has slid in, its content is loaded, as the reload button does.
 */
class MenuAnimationListener implements Animation.AnimationListener {
    final AssistantActivity activity;

    MenuAnimationListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Passing null works because onClick never reads its view argument; it shows the spinner
        // and starts loadContent on a worker.
        new ReloadClickListener(activity).onClick(null);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
