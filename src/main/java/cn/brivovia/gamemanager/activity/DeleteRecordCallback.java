/*
 * Confirm-dialog callback bound to one download record. Confirming hands the record to
 * DownloadLauncher.deleteDownloadRecord with false as its second argument. Cancelling leaves the
 * record untouched.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

/**
 * Delete dialog: "确认" deletes the download task, its record and its files.
 */
class DeleteRecordCallback implements ConfirmCallback {

    final MainActivity activity;
    final DownloadRecord record;

    DeleteRecordCallback(MainActivity activity, DownloadRecord record) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        DownloadLauncher.deleteDownloadRecord(record, false);
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {
    }
}
