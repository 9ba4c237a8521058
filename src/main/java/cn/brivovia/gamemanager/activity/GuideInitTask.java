/*
 * Worker-side start of the launch screen. Shortcuts are made only without saved state, so a
 * recreated activity does not add them again. The guide is marked finished before
 * showSplashOrGuide picks the next screen.
 */
package cn.brivovia.gamemanager.activity;

import android.os.Bundle;

/**
 * First-run work of the launch screen, on a worker: the launcher shortcuts (only on a fresh
 * start), then the guide state is set and the guide or MainActivity follows.
 */
class GuideInitTask implements Runnable {
    final UserGuideActivity activity;
    final Bundle savedInstanceState;

    GuideInitTask(UserGuideActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;
    }

    @Override
    public void run() {
        if (savedInstanceState == null) {
            activity.createShortcuts();
        }
        activity.app.setGuideFinished(true);
        activity.showSplashOrGuide();
    }
}
