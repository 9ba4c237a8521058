package cn.brivovia.gamemanager.activity;

/**
 * Main-thread end of loadContent: renders the content; an empty reply shows the offline notice so
 * that the user can reload.
 */
class CloseAnimationTask implements Runnable {
    final AssistantActivity activity;

    CloseAnimationTask(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.isEmpty(activity.cachedContent)) {
            new LoadingCallback(activity).run();
        } else {
            activity.renderCache();
        }
    }
}
