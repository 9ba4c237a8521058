/*
 * Dismissing the forced upgrade dialog with back finishes the main activity, without the stats
 * count that ForceUpgradeCallback makes for the same exit.
 */
package cn.brivovia.gamemanager.activity;

import android.content.DialogInterface;

/**
 * Back on the forced upgrade dialog leaves the app, like "退出".
 */
class ForceUpgradeCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;

    ForceUpgradeCancelListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
