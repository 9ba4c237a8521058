/*
 * Answers the signature-conflict confirmation dialog. Confirming stores the record on the activity
 * as pending and then asks for the installed package to be removed. Cancelling does nothing, and
 * the alwaysConfirm flag is ignored on both paths.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

/**
 * Signature conflict dialog: "确定" uninstalls the installed game; its PACKAGE_UNINSTALLED then
 * installs the pending record.
 */
class SignConflictCallback implements ConfirmCallback {

    final MainActivity activity;
    final DownloadRecord record;

    SignConflictCallback(MainActivity activity, DownloadRecord record) {
        this.activity = activity;
        this.record = record;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        // Must be set before callUninstallPackage is called. A second confirm overwrites any
        // record that is still pending.
        activity.pendingRecord = record;
        MainActivity.callUninstallPackage(activity, record.pkgName);
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {
    }
}
