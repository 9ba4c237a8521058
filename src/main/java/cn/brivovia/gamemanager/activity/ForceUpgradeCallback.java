/*
 * Callback of the forced upgrade dialog for one version and download address. Each choice first
 * counts a stats key naming the button and the version, then either starts the APK download or
 * finishes the main activity.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

/**
 * Forced upgrade dialog: "更新" downloads the new APK in the foreground (UpdateDownloadTask with its
 * progress dialog); "退出" leaves the app, which cannot be used without the upgrade.
 */
class ForceUpgradeCallback implements ConfirmCallback {
    final MainActivity activity;
    final String version;
    final String appUrl;

    ForceUpgradeCallback(MainActivity activity, String version, String appUrl) {
        this.activity = activity;
        this.version = version;
        this.appUrl = appUrl;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        // Key parts are joined with backticks, e.g. version 3.2 gives btn_upgrade`qzgx`3.2`; the
        // cancel key below differs only in its first part.
        activity.app.getStatReporter().countKey("btn_upgrade`qzgx`" + version + "`");
        activity.downloadUpdate(appUrl);
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {
        activity.app.getStatReporter().countKey("btn_upgradecancel`qzgx`" + version + "`");
        activity.finish();
    }
}
