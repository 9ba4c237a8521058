/*
 * Polls every five seconds until the main activity reports its recommend page closed, then runs
 * the automatic update check once. A finishing activity stops the polling.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.util.UpdateChecker;

/**
 * Deferred start-up work: the automatic client update check, once the recommend page (if any)
 * has been closed, so that the upgrade dialog does not cover it.
 */
class DelayedStartupTask implements Runnable {
    final MainActivity activity;

    DelayedStartupTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Checked first so that a closed activity neither keeps rescheduling nor opens a dialog.
        if (activity.isFinishing()) {
            return;
        }
        if (!activity.recommendShown) {
            // Reposts this same instance, so the poll repeats every 5000 ms for as long as
            // recommendShown stays false.
            AppExecutor.runDelayed(5000L, this);
            return;
        }
        new UpdateChecker(activity).check(true);
    }
}
