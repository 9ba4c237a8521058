/*
 * Dialog cancel listener that counts a back-press on the upgrade dialog under the same stat key as
 * the dialog's cancel button.
 */
package cn.brivovia.gamemanager.activity;

import android.content.DialogInterface;

/**
 * Back on the normal upgrade dialog counts as "取消".
 */
class UpgradeCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;
    final String version;

    UpgradeCancelListener(MainActivity activity, String version) {
        this.activity = activity;
        this.version = version;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The key matches UpgradeCallback.onCancel exactly; for example, version 2.1 gives
        // btn_upgradecancel`zcgx`2.1`.
        activity.app.getStatReporter().countKey("btn_upgradecancel`zcgx`" + version + "`");
    }
}
