/*
 * Runs one update check with true as its argument, the same call DelayedStartupTask makes once the
 * recommend page has been closed.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.util.UpdateChecker;

/**
 * A client message notification (type 2): the main page is shown and the client checks for a
 * new version of itself, which the message announces.
 */
class MessageNotificationTask implements Runnable {
    final MainActivity activity;

    MessageNotificationTask(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        new UpdateChecker(activity).check(true);
    }
}
