/*
 * Two-phase Runnable. Started off the main thread, it marks the guide finished on the application
 * and posts itself. On the main thread it calls callEnterMain with null and false, unless the
 * activity is finishing.
 */
package cn.brivovia.gamemanager.activity;

import android.os.Looper;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.thread.AppExecutor;

/**
 * Leaves the launch screen for MainActivity with the launch intent's extras, on the main thread.
 */
class GuideRedirectTask implements Runnable {
    final UserGuideActivity activity;

    GuideRedirectTask(UserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Tells the phases apart by the current looper, so the same instance serves both.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // The main screen already ran, so the guide is behind us: MainActivity must not send
            // the user back here.
            BrivoViaClientApplication.getInstance().setGuideFinished(true);
            AppExecutor.postToMain(this);
        } else if (!activity.isFinishing()) {
            UserGuideActivity.callEnterMain(activity, null, false);
        }
    }
}
