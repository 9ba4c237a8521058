/*
 * Maps the Google framework prompt's two buttons to actions. Confirming calls
 * GameInstallHelper.checkGoogleFramework. Cancelling asks the prompt activity to open its detail
 * page.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.system.monitor.GameInstallHelper;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

/**
 * Google framework prompt: "立刻下载" (right, onConfirm) downloads the framework package,
 * "查看详情" (left, onCancel) opens its detail page.
 */
class GsfDialogCallback implements ConfirmCallback {

    final PromptGsfActivity activity;

    GsfDialogCallback(PromptGsfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        // The application context is passed because the prompt activity finishes as soon as its
        // dialog closes.
        GameInstallHelper.checkGoogleFramework(activity.getApplicationContext());
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {
        activity.openDetailPage();
    }
}
