/*
 * Handles a newly added package on a worker. It finds the download record matching the installed
 * apk; if one exists, it updates that record's progress and adds the package to the install table.
 * A package is treated as a game when it was already in that table or a record matched. Games get
 * an id and label, a game info request, a manager entry, a PACKAGE_INSTALLED message, optional
 * cleanup and stats, and a cancelled notification. Other packages only produce
 * PACKAGE_INSTALLED_HAS_NO_RECORD carrying the raw PackageInfo.
 */
package cn.brivovia.gamemanager.system.monitor;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.request.GameInfoRequester;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.system.database.AppInstallTable;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.IoUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

class PackageInstallTask implements Runnable {

    final PackageReceiver pkgReceiver;

    final String packageName;

    PackageInstallTask(PackageReceiver pkgReceiver, String packageName) {
        this.pkgReceiver = pkgReceiver;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        try {
            // Throws NameNotFoundException if the package is gone by the time the worker runs; the
            // catch at the end then skips all work.
            PackageInfo packageInfo = pkgReceiver.owner.app.getPackageManager().getPackageInfo(packageName, 0);
            DataManager dataManager = pkgReceiver.owner.app.getDataManager();

            File apkFile = new File(packageInfo.applicationInfo.sourceDir);
            // If the apk file is missing, neither message is sent.
            if (apkFile.exists()) {
                DownloadRecord downloadRecord = dataManager.getDownloadRecordByInstalledApk(
                        packageInfo.packageName, packageInfo.versionCode, apkFile.length());
                AppInstallTable installedPackageDao = dataManager.getAppInstallTable();
                // Read before the record check, so a package already listed counts as installed
                // even when no download record matches.
                boolean installed = installedPackageDao.contains(packageInfo.packageName);
                if (downloadRecord != null) {
                    dataManager.updateDownloadProgressDefault(downloadRecord.gameId, downloadRecord.pkgName, -1, -1, 3);
                    // The install table row is saved only when missing, keyed by package name with
                    // the record's game id as a string.
                    if (!installed) {
                        installedPackageDao.save(downloadRecord.pkgName, String.valueOf(downloadRecord.gameId));
                        installed = true;
                    }
                }
                InstalledGameInfo installedGameInfo = new InstalledGameInfo(packageInfo);
                if (installed) {
                    try {
                        if (downloadRecord != null) {
                            // gameId is set here, and the notification id below
                            // is derived from it.
                            installedGameInfo.gameId = downloadRecord.gameId;
                            installedGameInfo.label = downloadRecord.gameName;
                            pkgReceiver.owner.app.getInstalledGameManager().updateGameInfo(downloadRecord.pkgName,
                                    downloadRecord.gameId, downloadRecord.gameName);
                        } else {
                            // Falls back to a JSON map in preferences keyed by package name, e.g.
                            // {"com.a.b":{"game_id":12,"game_name":"Demo"}} gives gameId 12 and
                            // label Demo; the "{}" default leaves both unchanged.
                            JSONObject installIdInfo = new JSONObject(pkgReceiver.owner.app
                                    .getPreferences().getString("pref_game_id_info", "{}"));
                            if (installIdInfo.has(packageName)) {
                                JSONObject idInfo = installIdInfo.getJSONObject(packageName);
                                if (idInfo.has("game_id")) {
                                    installedGameInfo.gameId = idInfo.getInt("game_id");
                                }
                                if (idInfo.has("game_name")) {
                                    installedGameInfo.label = idInfo.getString("game_name");
                                }
                            }
                        }

                        // 获取详细的gameinfo
                        GameInfoRequester.requestGameInfo(pkgReceiver.owner.app,
                                packageName, new InstalledGameInfoCallback(this, installedGameInfo));

                        pkgReceiver.owner.app.getInstalledGameManager().add(installedGameInfo);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("installed_game_info", installedGameInfo);
                        // Null when no download record matched; the key is still put in the
                        // bundle.
                        bundle.putParcelable("download_record", downloadRecord);

                        // 安装时候，更新启动时间为0
                        AppHelper.updatePlayTime(installedGameInfo.packageInfo.packageName, 0, true);

                        // 消息总线
                        BackProcMessenger.send(MessageType.PACKAGE_INSTALLED.ordinal(), bundle);

                        // 删除安装包
                        if (downloadRecord != null) {
                            // A missing preference counts as on; both branches delete the record,
                            // differing in the flag passed and in the toast and stat sent only
                            // when on.
                            if (pkgReceiver.owner.app.getPreferences().getBoolean("auto_delete_pkg", true)) {

                                DownloadLauncher.deleteDownloadRecord(downloadRecord, false);
                                pkgReceiver.owner.app.showLongToast("已删除" + downloadRecord.gameName + "安装包，节省"
                                        + IoUtils.formatFileSize(downloadRecord.totalBytes) + "空间，可在设置中关闭自动删除。");
                                pkgReceiver.owner.app.getStatReporter().countKey("btn_deleteapk`zdsc`" + downloadRecord.gameId + "`");
                            } else {
                                DownloadLauncher.deleteDownloadRecord(downloadRecord, true);
                            }

                            // 安装成功的统计
                            pkgReceiver.owner.app.getStatReporter().countKey("installsuccess`" + downloadRecord.gameId + "``");
                        }

                        pkgReceiver.owner.app.getInstalledGameManager().markInstalledListChanged(true);
                        pkgReceiver.owner.app.getInstalledGameManager().markGameListChanged(true);

                        // 取消安装完成提示
                        pkgReceiver.owner.app.getNotificationManager().cancel(AppHelper.concat(installedGameInfo.gameId,
                                installedGameInfo.packageInfo.packageName).hashCode());

                    } catch (JSONException e) {
                        // Malformed preference JSON lands here and skips everything from the info
                        // request on, including the manager entry and the message.
                        e.printStackTrace();
                    }
                } else {
                    // Reached by packages that were not in the install table and had no matching
                    // download record.
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("installed_game_info", packageInfo);
                    BackProcMessenger.send(MessageType.PACKAGE_INSTALLED_HAS_NO_RECORD.ordinal(), bundle);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
