/*
 * Runs one command intent for the push service on a worker thread, choosing the work by the
 * intent's action. Each branch hands off to one service method and holds no state of its own.
 */
package cn.brivovia.gamemanager.system.service;

import android.content.Intent;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.pojo.GameInfo;

/**
 * Worker side of a NotificationsPushService command. push: refresh the client parameters and fetch
 * the notices; showNotification: show the stored notice whose alarm fired; package added or removed
 * (the app list sent with the request changed): fetch the notices; checkNetGameGiftTime: queue the
 * booked gifts' reminders; showNetGameNotification: show the reminders that are due.
 */
class IntentHandlerTask implements Runnable {
    final NotificationsPushService service;
    final Intent intent;

    IntentHandlerTask(NotificationsPushService service, Intent intent) {
        this.service = service;
        this.intent = intent;
    }

    @Override
    public void run() {
        // The constants sit on the left of every equals call, so a null action matches no branch
        // and is only logged.
        String action = intent.getAction();
        if ("cn.brivovia.gamemanager.notifications.push".equals(action)) {
            // The client parameters are fetched synchronously on this thread before the notice
            // fetch is scheduled.
            service.app.getClientParamFacade().fetch();
            service.scheduleFetch();
        } else if ("cn.brivovia.gamemanager.notifications.showNotification".equals(action)) {
            // The notice id comes from the extra "notifictionsCode", and -1 when the extra is
            // missing. A null result shows nothing.
            GameInfo info = service.noticeStore.getGameInfoById(intent.getIntExtra("notifictionsCode", -1));
            // A notice shown or expired in the meantime is not shown again.
            if (info != null && info.status == 0) {
                service.showIfAllowed(info);
            }
        } else if ("cn.brivovia.gamemanager.notifications.checkNetGameGiftTime".equals(action)) {
            service.queueBookedGifts();
        } else if ("cn.brivovia.gamemanager.notifications.showNetGameNotification".equals(action)) {
            service.showDueNetGameNotifications();
        } else if (Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
            service.scheduleFetch();
        } else {
            Logger.debug("notify===no handler for " + action);
        }
    }
}
