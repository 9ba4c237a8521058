/*
 * Waits until this activity is no longer the registered MainActivity instance, checking every 100
 * ms for at most 20 rounds, about two seconds. It then kills its own process.
 */
package cn.brivovia.gamemanager.activity;

/**
 * Runs on its own thread after MainActivity.finish(): once the activity is gone, the process ends,
 * so the next launch starts the app afresh (the download process is separate and keeps running).
 */
class RestartTask implements Runnable {
    final MainActivity activity;

    RestartTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        for (int i = 0; i < 20 && MainActivity.getInstance() == activity; i++) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                // An interrupt ends the wait without killing the process.
                return;
            }
        }
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
