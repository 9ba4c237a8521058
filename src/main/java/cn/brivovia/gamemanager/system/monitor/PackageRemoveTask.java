/*
 * Handles a real uninstall on a worker. If the package is a tracked installed game, it resets play
 * time, deletes its install row and manager entry, sends PACKAGE_UNINSTALLED, and cancels the
 * notification whose id is built the same way as in PackageInstallTask. It then clears the
 * package's saved data-package preference.
 */
package cn.brivovia.gamemanager.system.monitor;

import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.util.AppHelper;

class PackageRemoveTask implements Runnable {

    final PackageReceiver pkgReceiver;

    final String packageName;

    PackageRemoveTask(PackageReceiver pkgReceiver, String packageName) {
        this.pkgReceiver = pkgReceiver;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        InstalledGameInfo installedGameInfo = pkgReceiver.owner.app.getInstalledGameManager().findByPackageName(packageName);
        // Untracked packages skip this block, but the preference removal below still runs for
        // them; commit writes synchronously, which is acceptable on this worker thread.
        if (installedGameInfo != null) {
            // 卸载时候，更新启动时间为0
            AppHelper.updatePlayTime(installedGameInfo.packageInfo.packageName, 0, false);

            // The play time is reset before the install row and manager entry are dropped, while
            // installedGameInfo still holds the package name.
            pkgReceiver.owner.app.getDataManager().deleteAppInstallByPackage(installedGameInfo.packageInfo.packageName);
            pkgReceiver.owner.app.getInstalledGameManager().remove(installedGameInfo.packageInfo.packageName);

            // 消息总线
            BackProcMessenger.send(MessageType.PACKAGE_UNINSTALLED.ordinal(), installedGameInfo);

            // 取消安装/卸载完成提示
            pkgReceiver.owner.app.getNotificationManager().cancel(AppHelper.concat(installedGameInfo.gameId,
                    installedGameInfo.packageInfo.packageName).hashCode());
        }

        // 删掉临时保存的数据包id
        pkgReceiver.owner.app.getPreferences().edit().remove(
                "pref_extracted_data_package_" + packageName).commit();
    }
}
