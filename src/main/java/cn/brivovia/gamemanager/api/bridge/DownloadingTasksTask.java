/*
 * Runnable that reads the current download list as JSON and answers the page's callback with it.
 * Any failure, including a missing callbackId, is sent as a failed callback that carries the
 * exception message and a null result.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.system.browser.BrowserTab;

import org.json.JSONObject;

/**
 * Reports the download tasks to the page (getCurDownloadingTasksAsync).
 */
final class DownloadingTasksTask implements Runnable {
    final JSONObject params;
    final WebView webView;

    DownloadingTasksTask(JSONObject args, WebView webView) {
        this.params = args;
        this.webView = webView;
    }

    public void run() {
        // Stays null if params has no callbackId, and the callback is still sent with that null
        // id.
        String callbackId = null;
        String msg = "";
        boolean state = true;

        JSONObject result = null;
        try {
            callbackId = params.getString("callbackId");
            result = DownloadLauncher.getDownloadJson();
        } catch (Exception e) {
            state = false;
            msg = e.getMessage();
            e.printStackTrace();
        }
        // Always runs, after success or failure alike. The web view is handed on as a BrowserTab,
        // and result is null whenever state is false.
        BrivoViaClientJSBridge.sendCallback((BrowserTab) webView, callbackId, state, msg,
                result);
    }
}
