/*
 * Confirm-dialog callback bound to one download record: confirming posts that record to the
 * download launcher with false as the second argument, and cancelling does nothing.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

class DownloadRecordListener implements ConfirmCallback {

    final MainActivity activity;
    final DownloadRecord record;

    DownloadRecordListener(MainActivity activity, DownloadRecord record) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        // The alwaysConfirm flag is not read, so the task is posted the same way whichever way the
        // dialog was confirmed.
        DownloadLauncher.postDownloadTask(record, false);
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {

    }
}
