/*
 * Handles the two buttons of the normal upgrade dialog. Both record a stat key that carries the
 * offered version, and only confirm starts the background download of appUrl.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

/**
 * Normal upgrade dialog: "更新" downloads the new APK in the background (UpgradeService); "取消"
 * only counts the refusal.
 */
class UpgradeCallback implements ConfirmCallback {
    final MainActivity activity;
    final String version;
    final String appUrl;

    UpgradeCallback(MainActivity activity, String version, String appUrl) {
        this.activity = activity;
        this.version = version;
        this.appUrl = appUrl;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        // The key is laid out as name`zcgx`version`; for example, version 2.1 gives
        // btn_upgrade`zcgx`2.1`. The stat is counted before the service is started.
        activity.app.getStatReporter().countKey("btn_upgrade`zcgx`" + version + "`");
        activity.startUpgradeService(appUrl);
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {
        // Uses the same key layout as the confirm path, with btn_upgradecancel as the name.
        activity.app.getStatReporter().countKey("btn_upgradecancel`zcgx`" + version + "`");
    }
}
