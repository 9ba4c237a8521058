/*
 * Exit confirmation for when downloads exist: the alwaysConfirm flag passed by the dialog decides
 * whether DownloadLauncher stops the download service before restartApp runs.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

/**
 * Confirming restarts the app, first stopping the download service unless alwaysConfirm is set.
 * Cancelling does nothing.
 */
class ExitWithDownloadsCallback implements ConfirmCallback {
    final MainActivity activity;

    ExitWithDownloadsCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        if (!alwaysConfirm) {
            // Done before restartApp is called; when alwaysConfirm is true the service is left
            // running and only the restart happens.
            DownloadLauncher.stopDownloadService(true, false);
        }
        activity.restartApp();
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {

    }
}
