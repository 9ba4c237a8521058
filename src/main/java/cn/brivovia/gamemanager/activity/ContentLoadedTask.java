/*
 * Chooses between rendering the cache and showing the offline notice once a load ends, by testing
 * the activity's cachedContent with its isEmpty check.
 */
package cn.brivovia.gamemanager.activity;

/**
 * Main-thread end of loadContent: renders the content; an empty reply shows the offline notice so
 * that the user can reload.
 */
class ContentLoadedTask implements Runnable {
    final AssistantActivity activity;

    ContentLoadedTask(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isEmpty(activity.cachedContent)) {
            // Run inline, not posted, because this task already runs on the main thread.
            new OfflineNoticeTask(activity).run();
        } else {
            activity.renderCache();
        }
    }
}
