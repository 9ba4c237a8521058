/*
 * Two-phase Runnable that tells its phase by the current thread. Off the main thread it marks the
 * guide finished and posts itself. On the main thread it builds the main content, unless the
 * activity is finishing.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.thread.AppExecutor;

/**
 * MainActivity was opened from the my-games shortcut before the guide ran in this process: the
 * guide is skipped (the shortcut exists, so it ran before), and the main content is shown.
 */
class GuideCheckTask implements Runnable {
    final MainActivity activity;
    final boolean launchMyGamesPage;

    GuideCheckTask(MainActivity activity, boolean launchMyGamesPage) {
        this.activity = activity;
        this.launchMyGamesPage = launchMyGamesPage;
    }

    @Override
    public void run() {
        // Comparing with the main looper's thread lets the same instance be started on a worker
        // and then posted.
        if (Thread.currentThread() != android.os.Looper.getMainLooper().getThread()) {
            activity.app.setGuideFinished(true);
            AppExecutor.postToMain(this);
        } else if (!activity.isFinishing()) {
            MainActivity.callInitContent(activity, launchMyGamesPage);
        }
    }
}
