/*
 * Serves as both the click listener and its own worker Runnable. onClick switches the panel to the
 * spinner on the UI thread. run then calls loadContent on a worker.
 */
package cn.brivovia.gamemanager.activity;

import android.view.View;

import cn.brivovia.gamemanager.thread.AppExecutor;

/**
 * Shows the spinner in place of the content or the offline notice, then loads the content again on
 * a worker (loadContent posts its outcome back to the main thread).
 */
class ReloadClickListener implements View.OnClickListener, Runnable {
    final AssistantActivity activity;

    ReloadClickListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.loadingWheel.setVisibility(View.VISIBLE);
        activity.noNetworkLayout.setVisibility(View.GONE);
        activity.contentView.setVisibility(View.GONE);
        // The views change before the load starts, so the spinner shows for the load's whole
        // duration.
        AppExecutor.runOnWorker(this);
    }

    @Override
    public void run() {
        activity.loadContent();
    }
}
