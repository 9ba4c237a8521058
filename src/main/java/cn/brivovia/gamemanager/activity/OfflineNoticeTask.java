/*
 * Switches the assistant panel to its offline state: the no-network layout is shown alone, with
 * the spinner and the content view both set GONE. ReloadClickListener.onClick reverses this.
 */
package cn.brivovia.gamemanager.activity;

import android.view.View;

/**
 * No content could be had: the spinner gives way to the offline notice with its reload button.
 */
class OfflineNoticeTask implements Runnable {
    final AssistantActivity activity;

    OfflineNoticeTask(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingWheel.setVisibility(View.GONE);
        activity.noNetworkLayout.setVisibility(View.VISIBLE);
        activity.contentView.setVisibility(View.GONE);
    }
}
