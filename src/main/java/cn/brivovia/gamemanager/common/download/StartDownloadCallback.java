/*
 * download is shared with QueueDownloadCallback, which only changes the queue flag passed to it.
 */
package cn.brivovia.gamemanager.common.download;

import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

import org.json.JSONObject;

/**
 * Version warning on WiFi: "仍然下载" (the dialog's left button, onCancel) starts the download
 * anyway; "暂不下载" (onConfirm) drops it.
 */
class StartDownloadCallback implements ConfirmCallback {

    final JSONObject jsData;
    final boolean showProgressMessage;
    final DownloadListener listener;

    StartDownloadCallback(String bizId, WebView webView, JSONObject jsData, boolean showProgressMessage, DownloadListener listener) {
        this.jsData = jsData;
        this.showProgressMessage = showProgressMessage;
        this.listener = listener;
    }

    /**
     * Declining does nothing: no record is built and the listener is not told.
     */
    @Override
    public void onConfirm(boolean alwaysConfirm) {
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {
        download(false);
    }

    void download(boolean addQueue) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        try {
            // If building throws, the listener is skipped and only the failure toast shows.
            DownloadLauncher.buildDownloadRecords(jsData, addQueue);
            if (listener != null) {
                listener.onDownloadStarted(jsData);
            }
            // Queued downloads always get the queue toast; the progress flag only governs the
            // started toast.
            if (addQueue) {
                app.showToast("已加入下载队列,WiFi下自动下载.");
            } else if (showProgressMessage) {
                app.showToast(jsData.getJSONObject("gameInfo").getJSONObject("base").optString("gameName") + "启动下载");
            }
        } catch (Exception e) {
            // A missing gameInfo or base while building the toast also lands here, after the
            // records were built.
            e.printStackTrace();
            app.showToast("启动下载任务失败.");
        }
    }
}
