/*
 * Confirm-dialog callback whose only action is the main activity's restartApp; neither callback
 * reads the alwaysConfirm flag.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

/**
 * Confirming restarts the app; cancelling does nothing.
 */
class ExitCallback implements ConfirmCallback {
    final MainActivity activity;

    ExitCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        activity.restartApp();
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {

    }
}
