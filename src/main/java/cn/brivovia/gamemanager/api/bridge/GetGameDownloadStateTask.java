/*
 * Answers the page with the package state and download progress of one game. run parses gameInfo,
 * asks getPlayType for a play type and fills one JSON result. For type 1 it combines the package
 * state helper, the network monitor and DataManager's download records. Every path ends in a
 * single sendCallback, with state false and the exception message if anything threw.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.packagestate.GamePackageStateHelper;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.database.DataManager;

import org.json.JSONObject;

/**
 * Reports the download state of a game to the page.
 */
final class GetGameDownloadStateTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    GetGameDownloadStateTask(JSONObject args, WebView webView) {
        this.params = args;
        this.webView = webView;
    }

    public void run() {
        final BrivoViaClientApplication app = BrivoViaClientApplication
                .getInstance();

        String callbackId = null;
        String msg = "";

        JSONObject result = new JSONObject();
        boolean state = true;

        try {
            // callbackId is required here. If it is missing, the exception leaves it null and the
            // callback still goes out with state false.
            callbackId = params.getString("callbackId");
            JSONObject gameInfo = params.getJSONObject("gameInfo");
            JSONObject base = gameInfo.getJSONObject("base");
            JSONObject pkg = null;
            if(gameInfo.has("pkg")) {
                pkg = gameInfo.getJSONObject("pkg");
            }

            int gameId = base.getInt("gameId");
            // gameId is put into the result first, so it stays in the result sent back even if a
            // later step throws.
            result.put("gameId", gameId);

            String pkgName;
            String packageState;
            long downloadedSize = 0;
            long fileSize = 0;
            String netState;
            final int gameType = BrivoViaClientJSBridge.getPlayType(base, pkg);
            switch (gameType) {

                // Type 1 reads pkg.apk. If pkg was absent this throws, and the request reports
                // failure.
                case 1:
                    JSONObject apk = pkg.getJSONObject("apk");
                    pkgName = apk.getString("pkgName");
                    int versionCode = apk.getInt("versionCode");
                    netState = app.getNetworkMonitor().getNetworkType();
                    packageState = GamePackageStateHelper
                            .getPackageState(app,gameId, pkgName,
                                    versionCode);

                    DataManager dataManager = app.getDataManager();
                    DownloadRecord record = dataManager.getApkDownloadRecord(
                            gameId, pkgName);
                    // Sizes stay 0 when there is no apk record. With one, the data-package record
                    // is added on top: apk 30 of 100 bytes plus data 10 of 50 gives 40 of 150. A
                    // data-package record alone is ignored.
                    if (record != null) {
                        downloadedSize = record.downloadedBytes;
                        fileSize = record.totalBytes;
                        DownloadRecord extra = dataManager.getDataPackageDownloadRecord(
                                gameId, pkgName);
                        if (extra != null) {
                            downloadedSize += extra.downloadedBytes;
                            fileSize += extra.totalBytes;
                        }
                    }
                    JSONObject downloadInfo = new JSONObject();
                    downloadInfo.put("network", netState);
                    downloadInfo.put("downloadedBytes",
                            downloadedSize);
                    downloadInfo.put("fileSize", fileSize);
                    result.put("data", downloadInfo);
                    result.put("pkgName", pkgName);
                    result.put("state", packageState);
                    break;
                // The other play types get fixed state codes and no download data, pkgName or
                // network entry.
                case 2:
                    result.put("state", "400");
                    break;
                default:
                    result.put("state", "1");
                    break;
            }

        } catch (Exception e) {
            state = false;
            msg = e.getMessage();
            e.printStackTrace();
        }

        BrivoViaClientJSBridge.sendCallback((BrowserTab) webView, callbackId, state, msg,
                result);
    }
}
