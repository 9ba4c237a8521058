/*
 * Alarm work run off the main thread, with the pending notices reloaded before the list fetch.
 */
package cn.brivovia.gamemanager.system.service;

/**
 * Worker task of the push alarm: re-arms the notices still waiting for their time, then fetches the
 * notice list from the server.
 */
class FetchNoticesTask implements Runnable {
    final NotificationsPushService service;

    FetchNoticesTask(NotificationsPushService service) {
        this.service = service;
    }

    @Override
    public void run() {
        // Runs before the fetch, so the stored notices are re-armed even if the fetch throws.
        service.reloadPendingNotices();
        service.fetchNoticeList();
    }
}
