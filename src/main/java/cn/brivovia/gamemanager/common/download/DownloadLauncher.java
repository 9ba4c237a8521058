/*
 * Turns a game's JSON description into saved download records and passes download commands to the
 * download service. The start entry points check network, storage, size, Wi-Fi and SDK
 * compatibility first. If the start check fails they try a queue check that accepts only connected
 * non-Wi-Fi networks. A compatibility failure becomes a UI message box that carries a callback
 * holding the original arguments. Each command goes through the application's MessageSender when
 * the service is bound, otherwise straight to DownloadService.sInstance, and otherwise only starts
 * the service. Deleting removes the records, reports stats, notifies the WebView and can delete
 * the files.
 */
package cn.brivovia.gamemanager.common.download;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.IndexSwitchMessage;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageSender;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.AppVersionConfig;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.system.pojo.VersionCheckResult;
import cn.brivovia.gamemanager.system.service.DownloadService;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gamemanager.util.NativeUtil;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadLauncher {

    /**
     * Matches "/sdcard" preceded by any number of "/mnt" segments, ignoring case.
     * buildDownloadRecord replaces each match with the real external storage root, so
     * "/mnt/sdcard/Android/obb/a.b" becomes "<root>/Android/obb/a.b".
     */
    private static final Pattern SDCARD_PATTERN = Pattern.compile("(?:/mnt)*/sdcard", Pattern.CASE_INSENSITIVE);

    /**
     * Passes no WebView, shows no progress toast and has no listener, so an incompatibility box
     * built later has no WebView to carry.
     */
    public static void startGameDownload(JSONObject jsData, boolean showMessageBox) {
        startGameDownload(null, jsData, showMessageBox);
    }

    public static void startGameDownload(WebView webView, JSONObject jsData, boolean showMessageBox) {
        startGameDownload(webView, jsData, showMessageBox, false, null);
    }

    /**
     * Tries to start the download first, then tries to queue it, and shows a version box on either
     * stage when the check marks it incompatible. Any exception from the checks, building the
     * records or the listener is caught here. The catch shows a failure toast and reports a stat
     * key made of backquote-separated fields: the JSON and the exception message.
     */
    public static void startGameDownload(WebView webView, JSONObject jsData, boolean showMessageBox, boolean showProgressMessage, DownloadListener listener) {
        try {
            // checkStartConditions fills this object only when the compatibility check fails on
            // Wi-Fi; its hint then holds the game id as text.
            VersionCheckResult result = new VersionCheckResult();
            if (checkStartConditions(jsData, showMessageBox, result)) {
                // Builds the records with addQueue false, which saves each one and posts it to the
                // service before the listener hears of the start.
                buildDownloadRecords(jsData, false);
                if (listener != null) {
                    listener.onDownloadStarted(jsData);
                }

                // The game name is read through nested lookups. A missing gameInfo or base object
                // ends in a caught exception, and the toast then shows only the suffix.
                if (showProgressMessage) {
                    String gameName = null;
                    try {
                        JSONObject gameInfo = jsData.has("gameInfo") ? jsData.getJSONObject("gameInfo") : null;
                        JSONObject base = gameInfo.has("base") ? gameInfo.getJSONObject("base") : null;
                        gameName = base.has("gameName") ? base.getString("gameName") : null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    BrivoViaClientApplication.getInstance().showToast((gameName == null ? "" : gameName) + "启动下载");
                }
            } else {
                // incompatible is only set when showMessageBox was passed down, so without a box a
                // failed start always falls through to the queue attempt.
                if (showMessageBox && result.incompatible) {
                    String bizId = result.hint;
                    // 需要提示用户
                    StartDownloadCallback callback = new StartDownloadCallback(bizId, webView, jsData, showProgressMessage, listener);

                    // The message carries the box text in first, the retry callback in second and
                    // the hint (the game id) in third.
                    IndexSwitchMessage msgObj = new IndexSwitchMessage();
                    msgObj.first = result.message;
                    msgObj.second = callback;
                    msgObj.third = result.hint;
                    BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.SHOW_VERSION_INFO_MESSAGE_BOX, msgObj, MessageCenter.MODE_UI);
                } else {
                    // Reached on any silent start failure, e.g. a mobile network. A fresh result
                    // object keeps the queue-stage hint apart from the start-stage one.
                    VersionCheckResult queueResult = new VersionCheckResult();
                    if (checkQueueConditions(jsData, showMessageBox, queueResult)) {
                        // The same records are built, but with addQueue true, which also triggers
                        // the queue stats in buildDownloadRecord.
                        buildDownloadRecords(jsData, true);
                        if (listener != null) {
                            listener.onDownloadStarted(jsData);
                        }
                        BrivoViaClientApplication.getInstance().showToast("已加入下载队列,WiFi下自动下载.");
                    } else if (showMessageBox && queueResult.incompatible) {
                        String bizId = queueResult.hint;
                        // 需要提示用户
                        QueueDownloadCallback callback = new QueueDownloadCallback(bizId, webView, jsData, showProgressMessage, listener);

                        IndexSwitchMessage msgObj = new IndexSwitchMessage();
                        msgObj.first = queueResult.message;
                        msgObj.second = callback;
                        msgObj.third = queueResult.hint;
                        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.SHOW_VERSION_INFO_MESSAGE_BOX, msgObj, MessageCenter.MODE_UI);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            BrivoViaClientApplication.getInstance().showToast("启动下载任务失败.");
            // jsData is dereferenced here as well, so this line relies on jsData being non-null.
            BrivoViaClientApplication.getInstance().getStatReporter().countKey("btn_down_error`" + jsData.toString() + "`" + e.getMessage() + "`");
        }
    }

    /**
     * Batch variant that never shows a message box. Passing a null vcResult skips the
     * compatibility check entirely. The listener receives the inner gameInfo object, not the whole
     * item. queued reflects only the last item that started or queued, so for the items [queued,
     * started] it ends false and no toast appears. A failing item shows its own toast and the loop
     * continues.
     */
    public static void startDownloadList(List<JSONObject> jsList, DownloadListener listener) {
        boolean queued = false;
        for (JSONObject jsObject : jsList) {
            try {
                JSONObject gameJsObject = jsObject.getJSONObject("gameInfo");
                if (checkStartConditions(jsObject, false, null)) {
                    queued = false;
                    buildDownloadRecords(jsObject, false);
                    listener.onDownloadStarted(gameJsObject);
                } else if (checkQueueConditions(jsObject, false, null)) {
                    queued = true;
                    buildDownloadRecords(jsObject, true);
                    listener.onDownloadStarted(gameJsObject);
                }
            } catch (Exception e) {
                BrivoViaClientApplication.getInstance().showToast("启动下载任务失败.");
                BrivoViaClientApplication.getInstance().getStatReporter().countKey("btn_down_error`" + jsObject.toString() + "`" + e.getMessage() + "`");
            }
        }

        if (queued) {
            BrivoViaClientApplication.getInstance().showLongToast("已加入下载队列,WiFi下自动下载.");
        }
    }

    /**
     * The null jsObject is sent to the service as "{}".
     */
    public static void resumeDownload(int gameId, String pkgName) {
        resumeDownload(gameId, pkgName, null);
    }

    /**
     * Resumes from the saved records, using the bytes still missing. For an APK of 100 MB with 40
     * MB done and a data package of 200 MB with 50 MB done, totalSize is 60 + 150 = 210 MB. If
     * nothing remains (zero or less), it resumes without any checks. Otherwise it runs the full
     * checks without a message box. If those fail, canDownloadOverMobile decides, so on a
     * connected mobile network with enough space it still resumes. A missing APK record does
     * nothing.
     */
    public static void resumeDownload(int gameId, String pkgName, JSONObject jsObject) {
        // 2. 判断网络状态和SDCard容量
        DownloadRecord apkRecord = BrivoViaClientApplication.getInstance().getDataManager().getApkDownloadRecord(gameId, pkgName);
        if (apkRecord == null) {
            return;
        }

        long totalSize = apkRecord.totalBytes - apkRecord.downloadedBytes;
        DownloadRecord obbRecord = BrivoViaClientApplication.getInstance().getDataManager().getDataPackageDownloadRecord(gameId, pkgName);
        if (obbRecord != null) {
            totalSize += obbRecord.totalBytes - obbRecord.downloadedBytes;
        }
        if (totalSize > 0 ? checkDownloadConditions(totalSize, apkRecord.gameName, apkRecord.gameId) : true) {
            dispatchResume(gameId, pkgName, jsObject);
        } else if (canDownloadOverMobile(totalSize)) {
            dispatchResume(gameId, pkgName, jsObject);
        }
    }

    /**
     * Three-tier dispatch shared by most commands. jsObject is sent as a string in the bundle,
     * with null becoming "{}". If the service is neither bound nor running, only a bare start
     * Intent is sent, so this resume is not delivered by this call.
     */
    private static void dispatchResume(int gameId, String pkgName, JSONObject jsObject) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        if (app.isServiceConnected()) {
            MessageSender ms = app.getMessageSender();
            Bundle bundle = new Bundle();
            bundle.putInt("game_id", gameId);
            bundle.putString("pkg_name", pkgName);
            bundle.putString("json_object", jsObject != null ? jsObject.toString() : "{}");
            // 恢复下载
            ms.send(20003, bundle);
        } else {
            if (DownloadService.sInstance != null) {
                DownloadService.sInstance.resumeDownload(gameId, pkgName, jsObject);
            } else {
                Intent it = new Intent(app, DownloadService.class);
                app.startService(it);
            }
        }
    }

    /**
     * Unlike the other commands, when the service is neither bound nor running, nothing happens
     * and the service is not started.
     */
    public static void pauseDownload(int gameId, String pkgName, boolean byUser) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        if (app.isServiceConnected()) {
            Bundle bundle = new Bundle();
            bundle.putInt("game_id", gameId);
            bundle.putString("pkg_name", pkgName);
            bundle.putBoolean("by_user", byUser);
            // 暂停下载
            app.getMessageSender().send(20008, bundle);
        } else if (DownloadService.sInstance != null) {
            DownloadService.sInstance.pauseDownload(gameId, pkgName, byUser);
        }
    }

    public static void startDownloadTask(int gameId, String pkgName, boolean addQueue) {
        startDownloadTask(gameId, pkgName, addQueue, null);
    }

    /**
     * addQueue travels under the "should_callback_js" key, and "download_error" is always false
     * from here. The direct-call branch passes the same two flags positionally.
     */
    public static void startDownloadTask(int gameId, String pkgName, boolean addQueue, JSONObject jsObject) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        if (app.isServiceConnected()) {
            Bundle bundle = new Bundle();
            bundle.putInt("game_id", gameId);
            bundle.putString("pkg_name", pkgName);
            bundle.putBoolean("should_callback_js", addQueue);
            bundle.putBoolean("download_error", false);
            bundle.putString("json_object", jsObject != null ? jsObject.toString() : "{}");
            // 开始下载任务
            app.getMessageSender().send(20002, bundle);
        } else {
            if (DownloadService.sInstance != null) {
                DownloadService.sInstance.startDownload(gameId, pkgName, addQueue,
                        false, jsObject);
            } else {
                Intent it = new Intent(app, DownloadService.class);
                app.startService(it);
            }
        }
    }

    /**
     * hideNotification is sent under the "auto_stop" key, while the direct branch passes it to
     * stopAll as is.
     */
    public static void stopDownloadService(boolean cancelNotification, boolean hideNotification) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        if (app.isServiceConnected()) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("cancel_notify", cancelNotification);
            bundle.putBoolean("auto_stop", hideNotification);
            app.getMessageSender().send(20005, bundle);
        } else {
            if (DownloadService.sInstance != null) {
                DownloadService.sInstance.stopAll(cancelNotification, hideNotification);
            } else {
                Intent it = new Intent(app, DownloadService.class);
                app.startService(it);
           }
        }
    }

    public static void pauseAll() {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        if (app.isServiceConnected()) {
            // The null is cast to Bundle to pick that overload of send; the command has no
            // payload.
            app.getMessageSender().send(20006, (Bundle) null);
        } else {
            if (DownloadService.sInstance != null) {
                DownloadService.sInstance.pauseAll();
            } else {
                Intent it = new Intent(app, DownloadService.class);
                app.startService(it);
                }
        }
    }

    /**
     * Package-private; sends the DownloadRecord object itself instead of a bundle.
     */
    static void updateDownloadRecord(DownloadRecord record) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        if (app.isServiceConnected()) {
            app.getMessageSender().send(20004, record);
        } else {
            if (DownloadService.sInstance != null) {
                DownloadService.sInstance.updateRecord(record);
            } else {
                Intent it = new Intent(app, DownloadService.class);
                app.startService(it);
                }
        }
    }

    /**
     * Reads the game id, name, version config and a combined size: the APK plus only the first
     * data package. For an APK of 30,000,000 bytes and data[0] of 120,000,000 bytes, 150,000,000
     * bytes are checked against free space. A parse failure is reported as a stat and keeps the
     * defaults (id -1, empty name, size 0). The check then ends with the "length zero" toast
     * unless the network or storage check fails first.
     */
    public static boolean checkStartConditions(JSONObject jsObject, boolean showMessageBox, VersionCheckResult vcResult) {
        JSONObject apk = null;
        JSONArray data = null;
        String gameName = "";
        long fileSize = 0;
        AppVersionConfig info = null;
        int gameId = -1;
        try {
            // A missing gameInfo or base object throws on the next lines and lands in the catch
            // below.
            JSONObject gameInfo = jsObject.has("gameInfo") ? jsObject.getJSONObject("gameInfo") : null;
            JSONObject base = gameInfo.has("base") ? gameInfo.getJSONObject("base") : null;
            JSONObject pkg = gameInfo.has("pkg") ? gameInfo.getJSONObject("pkg") : null;
            gameId = base.getInt("gameId");
            gameName = base.getString("gameName");
            if (pkg != null) {
                apk = pkg.has("apk") ? pkg.getJSONObject("apk") : null;
                data = pkg.has("data") ? pkg.getJSONArray("data") : null;
                info = AppVersionConfig.parse(apk);

                // With a pkg object but no apk, this throws, and fileSize stays 0.
                fileSize = apk.getLong("fileSize");
                if (data != null && data.length() != 0) {
                    fileSize += data.getJSONObject(0).getLong("fileSize");
                }
            }
        } catch (Exception e) {
            BrivoViaClientApplication.getInstance().getStatReporter().countKey("btn_down_error`" + (jsObject != null ? jsObject.toString() : "{}") + "`" + e.getMessage() + "`");
            e.printStackTrace();
        }
        return checkDownloadConditions(fileSize, gameName, gameId, info, false, showMessageBox, vcResult);
    }

    private static boolean checkDownloadConditions(long fileSize, String gameName, int gameId) {
        return checkDownloadConditions(fileSize, gameName, gameId, null, true, false, null);
    }

    /**
     * Checks run in a fixed order, each failure showing its own toast: no network, no storage,
     * zero size, not enough space. After those, only Wi-Fi can return true. The compatibility
     * check runs only when showMessageBox is true and vcResult is non-null. If it finds an
     * incompatibility, it fills vcResult with the message and the game id as hint, and returns
     * false.
     */
    private static boolean checkDownloadConditions(long fileSize, String gameName, int gameId, AppVersionConfig info, boolean checkVersion, boolean showMessageBox, VersionCheckResult vcResult) {
        NetworkType networkType = BrivoViaClientApplication.getInstance().getNetworkType();
        boolean result = false;
        // 1. 判断网络状态
        if (networkType == NetworkType.UNAVAILABLE) {
            BrivoViaClientApplication.getInstance().showToast("启动下载失败,无法连接网络.");
        } else {
            // 2. 判断SDCard可用性
            if (!IoUtils.isSdCardAvailable()) {
                BrivoViaClientApplication.getInstance().showToast("未找到存储卡,请启用后重试.");
            } else {
                if (fileSize == 0) {
                    BrivoViaClientApplication.getInstance().showToast("下载内容长度为零.");
                } else if (!IoUtils.hasEnoughSpace(fileSize)) {
                    BrivoViaClientApplication.getInstance().showToast("存储卡容量不足," + gameName + "未能下载.");
                } else {
                    // 4. 判断下载条件
                    if (networkType == NetworkType.WIFI) {
                        if (showMessageBox && vcResult != null) {
                            // 5.1 兼容性检查
                            VersionCheckResult checkResult = VersionCheckResult.checkCompatibility(Build.VERSION.SDK_INT, gameName, info);
                            if (checkResult != null && checkResult.incompatible) {
                                vcResult.incompatible = true;
                                vcResult.message = checkResult.message;
                                vcResult.hint = String.valueOf(gameId);
                            } else {
                                result = true;
                            }
                        } else {
                            result = true;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Mirrors the start check but shows no toasts and accepts only connected non-Wi-Fi networks,
     * the opposite of the start check's Wi-Fi rule, so the same input is never both started and
     * queued. Here gameInfo, base, pkg and apk are required, while the fileSize keys are optional
     * and default to 0. Any parse failure leaves fileSize at 0 or partial, and a size of 0 makes
     * the result false.
     */
    private static boolean checkQueueConditions(JSONObject jsObject, boolean showMessageBox, VersionCheckResult vcResult) {
        // 0. 获取 gamename 和文件大小
        JSONObject apk = null;
        JSONArray data = null;
        String gameName = "";
        long fileSize = 0;
        AppVersionConfig info = null;

        boolean result = false;
        try {
            JSONObject gameInfo = jsObject.getJSONObject("gameInfo");
            JSONObject base = gameInfo.getJSONObject("base");
            JSONObject pkg = gameInfo.getJSONObject("pkg");
            apk = pkg.getJSONObject("apk");
            data = pkg.has("data") ? pkg.getJSONArray("data") : null;
            gameName = base.getString("gameName");
            fileSize = (apk != null && apk.has("fileSize")) ? apk.getLong("fileSize") : 0;
            if (data != null && data.length() > 0) {
                JSONObject datachild = data.getJSONObject(0);
                fileSize += (datachild.has("fileSize") ? datachild.getLong("fileSize") : 0);
            }
            // Parsed after the sizes, so a failure here leaves info null but the sizes already
            // summed.
            info = AppVersionConfig.parse(apk);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // 1. 判断网络状态
        NetworkType networkType = BrivoViaClientApplication.getInstance().getNetworkType();
        // 3. 判断SDCard可用性
        if (!IoUtils.isSdCardAvailable()) {
            result = false;
        } else {
            // 判断文件内容的长度
            if (fileSize == 0) {
                result = false;
                // 3. 判断SDCard容量
            } else if (!IoUtils.hasEnoughSpace(fileSize)) {

                result = false;
            } else {
                // 4. 判断入队列条件
                if (networkType == NetworkType.WIFI || networkType == NetworkType.UNAVAILABLE) {
                    result = false;
                } else {
                    if (showMessageBox && vcResult != null) {
                        // 5.1 兼容性检查
                        VersionCheckResult checkResult = VersionCheckResult.checkCompatibility(Build.VERSION.SDK_INT, gameName, info);
                        if (checkResult != null && checkResult.incompatible) {
                            vcResult.incompatible = true;
                            vcResult.message = checkResult.message;
                            // Unlike the start check, the hint is "-1" instead of the game id.
                            vcResult.hint = String.valueOf(-1);
                            result = false;
                        } else {
                            result = true;
                        }
                    } else {
                        result = true;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The queue check's storage, size and network rules without the compatibility step.
     * resumeDownload uses it as the fallback after the full check fails.
     */
    private static boolean canDownloadOverMobile(long fileSize) {
        NetworkType networkType = BrivoViaClientApplication.getInstance().getNetworkType();
        boolean result = false;
        // 判断SDCard可用性
        if (IoUtils.isSdCardAvailable()) {
            // 判断文件内容的长度
            if (fileSize == 0) {
                result = false;
            } else if (!IoUtils.hasEnoughSpace(fileSize)) {
                result = false;
            } else {
                // 4. 判断入队列条件
                if (networkType == NetworkType.WIFI || networkType == NetworkType.UNAVAILABLE) {
                    result = false;
                } else {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Returns the APK record at index 0, followed by one record per data entry. For a data array
     * of two entries, count is 3: result[0] is the APK and result[1] and result[2] are data
     * packages. An empty or missing array gives count 1. Missing required keys throw JSONException
     * to the caller. Because the APK record is saved and posted before the data entries are read,
     * a bad data entry can leave an APK record already sent.
     */
    static DownloadRecord[] buildDownloadRecords(JSONObject jsObject, boolean addQueue) throws JSONException {
        DownloadRecord[] result = null;
        JSONObject gameInfo = jsObject.getJSONObject("gameInfo");

        JSONObject base = gameInfo.getJSONObject("base");
        JSONObject pkg = gameInfo.getJSONObject("pkg");
        JSONObject apk = pkg.getJSONObject("apk");

        JSONArray data = pkg.has("data") ? pkg.getJSONArray("data") : null;

        int gameId = base.getInt("gameId");
        String gameName = base.getString("gameName");
        String gameCategory = base.getString("category");
        String strData = "";
        if (data != null && data.length() > 0) {
        }
        String icon = base.getString("gameIcon");
        String appPkgName = apk.getString("pkgName");
        String appVersionName = apk.getString("versionName");
        int appVersionCode = apk.getInt("versionCode");

        int count = 1;
        if (data != null) {
            count = data.length() + 1;
        }
        result = new DownloadRecord[count];
        String defObbPath = "";
        // Every data record shares the first data entry's extractPath, and the APK record carries
        // it too.
        if (count > 1) {
            defObbPath = data.getJSONObject(0).has("extractPath") ? data.getJSONObject(0).getString("extractPath") : "";
        }

        // 创建APK下载记录
        result[0] = buildDownloadRecord(
                gameId,
                appPkgName,
                gameName,
                appVersionName,
                appVersionCode,
                apk.getString("downloadUrl"),
                icon, strData,
                apk.getLong("fileSize"),
                -1,
                gameCategory,
                0,
                defObbPath,
                apk.getInt("pkgId"),
                addQueue, count > 1, jsObject);

        // 创建数据文件下载记录[可能含有多个数据文件]
        for (int i = 1; i < count; i++) {
            JSONObject dataChild = data.getJSONObject(i - 1);
            // Type 1 marks a data package; each record gets its own URL, size and pkgId but shares
            // the game fields.
            result[i] = buildDownloadRecord(
                    gameId,
                    appPkgName,
                    gameName,
                    appVersionName,
                    appVersionCode,
                    dataChild.getString("downloadUrl"),
                    icon, strData,
                    dataChild.getLong("fileSize"),
                    -1,
                    gameCategory,
                    1,
                    defObbPath,
                dataChild.getInt("pkgId"),
                    addQueue, count > 1, jsObject);
        }

        return result;
    }

    /**
     * Target file is <apksDir>/<pkgName>.<versionCode>_<pkgId> with ".apk" for type 0 and ".zip"
     * otherwise. For package "a.b", version 12 and pkgId 345, that gives ".../a.b.12_345.apk". The
     * record is saved through DataManager and then sent to the service as command 20001.
     */
    private static DownloadRecord buildDownloadRecord(int gameId, String appPkgName, String gameName, String appVersionName, int appVersionCode,
                                                      String downloadUrl, String icon, String extraData, long fileSize, int minSdkVersion, String gameCategory,
                                                      int type, String defObbPath, int pkgId, boolean addQueue, boolean isMultiPackage, JSONObject jsObject) {
        String dataDir = AppHelper.getApksDir(BrivoViaClientApplication.getInstance()).toString();
        String targetPath = "", exTargetPath = defObbPath;
        // type 0: APK, otherwise data package
        if (type == 0) {
            targetPath = IoUtils.obtainStringBuilder().append(dataDir).append('/').append(appPkgName).append('.').append(appVersionCode).append('_').append(pkgId).append(".apk").toString();
        } else {
            targetPath = IoUtils.obtainStringBuilder().append(dataDir).append('/').append(appPkgName).append('.').append(appVersionCode).append('_').append(pkgId).append(".zip").toString();
            // Only data packages rewrite exTargetPath: the sdcard prefix in extractPath becomes
            // the real storage root. An empty extractPath falls back to "<root>/Android/obb". APK
            // records keep defObbPath unchanged.
            String sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            if (defObbPath != null && defObbPath.length() > 0) {
                exTargetPath = SDCARD_PATTERN.matcher(defObbPath).replaceAll(sdDir);
            } else {
                exTargetPath = (new StringBuilder()).append(sdDir).append("/Android/obb").toString();
            }
        }
        // pkgName and pkgId come from the JSON. A name whose separators or ".." would put the file
        // outside dataDir makes this throw before anything is saved.
        if (!isInsideDir(dataDir, targetPath)) {
            throw new IllegalArgumentException("Invalid package name: " + appPkgName);
        }
        String iconSavePath = "";
        // The saved icon name is the URL path from its last '/', and the slash is kept, so the
        // path "/i/abc.png" gives "/abc.png" appended to the images dir. A malformed URI is caught
        // and leaves the save path empty.
        if (icon != null && icon.length() > 0) {
            try {
                URI uri = URI.create(icon);
                String iconUrlPath = uri.getPath();
                String iconName = iconUrlPath.substring(iconUrlPath.lastIndexOf('/'));
                iconSavePath = IoUtils.obtainStringBuilder().append(AppHelper.getImagesDir(BrivoViaClientApplication.getInstance()).toString()).append(iconName).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The record starts with 0 bytes downloaded and fileSize as its total.
        DownloadRecord downloadRecord = new DownloadRecord(gameId, appPkgName, gameName, appVersionName, appVersionCode, downloadUrl, targetPath, icon, iconSavePath, extraData, 0L, fileSize, 0, 100, minSdkVersion, gameCategory, type, exTargetPath, pkgId);
        boolean insertOrUpdate = true;
        // Only the APK record triggers the UI new-task message, the button stat, the queue stats
        // and the icon fetch. Data records are only saved and counted.
        if (type == 0) {
            insertOrUpdate = BrivoViaClientApplication.getInstance().getDataManager().saveDownloadRecord(downloadRecord);
            // 通知UI层
            BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, downloadRecord, MessageCenter.MODE_POST);
            IoUtils.addStat(jsObject, "btn_down", null, null, null);
            // The queue stats are sent only when the save returned true and the download was
            // queued. Their last field is 1 when data packages exist, 0 otherwise.
            if (insertOrUpdate && addQueue) {
                //统计 -- 增加到"下载列表"
                BrivoViaClientApplication.getInstance().getStatReporter().countKey("btn_downlist`txtc`" + downloadRecord.gameId + "`1");
                if (isMultiPackage) {//是否是包含数据包的下载
                    //统计 -- 全部开始
                    BrivoViaClientApplication.getInstance().getStatReporter().countKey("btn_pauseall`a`" + downloadRecord.gameId + "`1");
                } else {
                    BrivoViaClientApplication.getInstance().getStatReporter().countKey("btn_pauseall`a`" + downloadRecord.gameId + "`0");
                }
            }

            downloadGameIcon(downloadRecord);
        } else {
            insertOrUpdate = BrivoViaClientApplication.getInstance().getDataManager().saveDownloadRecord(downloadRecord);
            //统计 -- 数据包下载
            BrivoViaClientApplication.getInstance().getStatReporter().countKey("btn_downdp`a`" + downloadRecord.gameId + "`" + downloadRecord.id);
        }
        // Both branches send command 20001. When saveDownloadRecord returns false, add_queue is
        // forced false, whatever the caller asked.
        if (insertOrUpdate) {
            // 构建一个新的下载任务
            Bundle bundle = new Bundle();
            bundle.putParcelable(MessageSender.KEY_PARCELABLE, downloadRecord);
            bundle.putBoolean("add_queue", addQueue);
            BrivoViaClientApplication.getInstance().getMessageSender().send(20001, bundle);
        } else {
            // 更新下载任务记录的 增加到下载列表的标志位
            Bundle bundle = new Bundle();
            bundle.putParcelable(MessageSender.KEY_PARCELABLE, downloadRecord);
            bundle.putBoolean("add_queue", false);
            BrivoViaClientApplication.getInstance().getMessageSender().send(20001, bundle);
        }
        return downloadRecord;
    }

    /**
     * Canonical paths resolve ".." and links. Appending the separator stops a sibling such as
     * "/apks2/x" from passing as inside "/apks". An IOException counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Tries to fill iconPath from local web-image copies before going to the network. The first
     * try is the same file name in the web images dir. The second is a variant name: with no '-',
     * every '.' becomes "_.", so "/abc.png" becomes "/abc_.png"; otherwise every '_' is removed,
     * so "/a-b_c.png" becomes "/a-bc.png". A successful copy sends ICON_DOWNLOADED synchronously
     * and returns. Otherwise the icon URL is downloaded to iconPath, and IconDownloadCallback gets
     * a second path named by gameId, or by pkgName_versionName when gameId is not positive.
     */
    private static void downloadGameIcon(DownloadRecord record) {
        try {
            String iconFile = record.iconPath;

            if (!NativeUtil.fileExists(iconFile)) {
                String targetPath = AppHelper.getWebImagesDir(BrivoViaClientApplication.getInstance()).getAbsolutePath();
                int index = iconFile.lastIndexOf('/');
                String iconName = iconFile.substring(index);
                String testIconFile = (new StringBuilder()).append(targetPath).append(iconName).toString();

                if (NativeUtil.fileExists(testIconFile)) {
                    IoUtils.copyFile(testIconFile, iconFile);
                    BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.DOWNLOAD_EVENT_ICON_DOWNLOADED, record, MessageCenter.MODE_SYNC);
                    return;
                } else {
                    testIconFile = iconName.indexOf('-') == -1 ? iconName.replace(".", "_.") : iconName.replace("_", "");
                    testIconFile = (new StringBuilder()).append(targetPath).append(testIconFile).toString();
                    if (NativeUtil.fileExists(testIconFile)) {
                        IoUtils.copyFile(testIconFile, iconFile);
                        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.DOWNLOAD_EVENT_ICON_DOWNLOADED, record, MessageCenter.MODE_SYNC);
                        return;
                    }
                }

            }

            // 先确定文件存储路径
            String targetPath = null;
            if (record.gameId > 0) {
                targetPath = (new StringBuilder()).append(AppHelper.getImagesDir(BrivoViaClientApplication.getInstance()).toString()).append("/").append(record.gameId).toString();
                targetPath += ".img";
            } else {
                targetPath = (new StringBuilder()).append(AppHelper.getImagesDir(BrivoViaClientApplication.getInstance()).toString()).append("/").append(record.pkgName).append("_").append(record.versionName).toString();
                targetPath += ".img";
            }
            // Any failure, including an empty iconPath making the substring throw, is caught and
            // only printed.
            BrivoViaClientApplication.getInstance().getImageDownloader().download(record.iconUrl, record.iconPath, new IconDownloadCallback(record, targetPath));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 判断是否有正在下载中的游戏
    public static boolean hasDownloadsInUse() {
        // The fixed status codes looked up in the record table; hasDownloadInStatuses returns true
        // if any record has one of them.
        int[] statusFilters = new int[]{0, 1, 8, 7, 9, 4};

        return hasDownloadInStatuses(statusFilters);
    }

    // 判断statusFilters符合的下载记录是否存在
    public static boolean hasDownloadInStatuses(int[] statusFilters) {
        return BrivoViaClientApplication.getInstance().getDataManager().getDownloadRecordTable().hasRecordInStatuses(statusFilters);
    }

    public static JSONObject getDownloadJson() {
        // Serialises the whole download record table through DataManager.
        return BrivoViaClientApplication.getInstance().getDataManager().getDownloadRecordTable().toJson();
    }

    public static void postDownloadTask(DownloadRecord record, boolean addQueue) {
        // Runs on a worker thread, so the task may not have been posted yet when this returns.
        AppExecutor.runOnWorker(new PostDownloadTask(record, addQueue));
    }


    /**
     * Removes the APK record and any data package record, then reports stats that differ by
     * status: status 3 gets one key, all others get the size stats. Any exception in the size
     * stats is swallowed. It then notifies the WebView, drops the extracted-data preference and
     * queues a cleanup task. Unless onlyDeleteTask is true, it also deletes the files and their
     * ".cfg" sidecars.
     */
    public static void deleteDownloadRecord(DownloadRecord record, boolean onlyDeleteTask) {
        if (record == null) {
            return;
        }
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        DataManager dm = app.getDataManager();
        // 1. 删除记录
        DownloadRecord dataRecord = dm.getDataPackageDownloadRecord(record.gameId, record.pkgName);
        dm.deleteDownloadRecord(record.id);
        if (dataRecord != null) {
            dm.deleteDownloadRecord(dataRecord.id);
        }
        //统计 -- "X"删除
        if (record.status != 3) {
            try {
                long sizes[] = DownloadSizeCalculator.getDownloadSizes(app, record);
                if (sizes != null) {
                    // Sizes are written in reverse index order: game 7 with sizes {10, 20, 30}
                    // gives "btn_delete`wdyx_qbyx_pp`7`30_20_10".
                    app.getStatReporter().countKey(String.format("btn_delete`wdyx_qbyx_pp`%d`%d_%d_%d", record.gameId, sizes[2], sizes[1], sizes[0]));
                } else {
                    app.getStatReporter().countKey(String.format("btn_delete`wdyx_qbyx_pp`%d`0_0_0", record.gameId));
                }
                app.getStatReporter().countKey("btn_deleteapktask`a`" + record.gameId + "`");
                //如果有数据包，增加对数据包的统计
                if (dataRecord != null) {
                    app.getStatReporter().countKey("btn_deletedp`a`" + record.gameId + "`" + record.id);
                }
            } catch (Exception e) {
            }
            ;
        } else {
            app.getStatReporter().countKey("btn_deleteapk`wdyx_qbyx_pp`" + record.gameId + "`");
        }

        notifyPackageStateChanged(record);
        // commit() writes the removal synchronously, before the cleanup task is queued.
        app.getPreferences().edit().remove("pref_extracted_data_package_" + record.pkgName).commit();

        // The cleanup runs on a worker thread and may overlap the file deletions below.
        AppExecutor.runOnWorker(new DeleteCleanupTask(app));

        if (!onlyDeleteTask) {
            // 移除下载文件
            IoUtils.deleteFile(record.targetPath);
            IoUtils.deleteFile(record.iconPath);

            IoUtils.deleteFile(record.targetPath + ".cfg");
            if (dataRecord != null) {
                IoUtils.deleteFile(dataRecord.targetPath);
                IoUtils.deleteFile(dataRecord.targetPath + ".cfg");
            }
        }
    }

    /**
     * Reports the package state to the WebView side. State is "0" when the package is not
     * installed, "301" when the installed versionCode is lower than the record's, and "300"
     * otherwise, so installed 5 against record 6 gives "301". The enum ordinal is used as the
     * message code for BackProcMessenger.
     */
    private static void notifyPackageStateChanged(DownloadRecord record) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        // 1. 通知WebView
        String state = "0";
        InstalledGameInfo gameInfo = app.getInstalledGameManager().findByPackageName(record.pkgName);
        if (gameInfo != null) {
            state = (gameInfo.packageInfo.versionCode < record.versionCode) ? "301" : "300";
        }
        Bundle bundle = new Bundle();

        bundle.putParcelable("download_record", record);
        bundle.putInt("gameId", record.gameId);
        bundle.putString("pkgName", record.pkgName);
        bundle.putString("state", state);
        bundle.putString("data", "{}");

        BackProcMessenger.send(MessageType.WEBVIEW_PKG_STATES_CHANGE.ordinal(), bundle);
    }

}
