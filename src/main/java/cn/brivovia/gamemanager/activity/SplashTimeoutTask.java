/*
 * Runnable posted for the splash timeout; it releases the activity's splash only while the splash
 * view still exists.
 */
package cn.brivovia.gamemanager.activity;

/**
 * Takes the splash image away once its time is up.
 */
class SplashTimeoutTask implements Runnable {
    final UserGuideActivity activity;

    SplashTimeoutTask(UserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // If the splash was already released, or the view was never set, nothing happens.
        if (activity.splashView != null) {
            activity.releaseSplash();
        }
    }
}
