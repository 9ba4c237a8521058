/*
 * Calls poll and sleeps pollInterval milliseconds, repeating while application.polling stays true.
 */
package cn.brivovia.gamemanager.app;

class PollingThread extends Thread {
    final BrivoViaClientApplication application;

    PollingThread(BrivoViaClientApplication application) {
        this.application = application;
    }

    public void run() {
        while (application.polling) {
            try {
                application.poll();
                // If poll throws, this sleep is skipped and the next poll runs at once.
                Thread.sleep(application.pollInterval.intValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
