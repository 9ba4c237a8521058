package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

/**
 * Confirming restarts the app; cancelling does nothing.
 */
class MainRetryListener implements ConfirmCallback {
    final MainActivity activity;

    MainRetryListener(MainActivity activity) {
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
