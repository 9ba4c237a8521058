/*
 * Same download path as its parent, differing only in the flag passed to download.
 */
package cn.brivovia.gamemanager.common.download;

import android.webkit.WebView;

import org.json.JSONObject;

/**
 * Version warning on a mobile network: "仍然下载" (onCancel) puts the download in the WiFi queue.
 */
class QueueDownloadCallback extends StartDownloadCallback {

    QueueDownloadCallback(String bizId, WebView webView, JSONObject jsData, boolean showProgressMessage, DownloadListener listener) {
        super(bizId, webView, jsData, showProgressMessage, listener);
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {
        // true makes download build queued records and show the WiFi-queue toast instead of the
        // started message.
        download(true);
    }
}
