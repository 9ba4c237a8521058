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

    final String bizId;
    final WebView webView;
    final JSONObject jsData;
    final boolean showProgressMessage;
    final DownloadListener listener;

    StartDownloadCallback(String bizId, WebView webView, JSONObject jsData, boolean showProgressMessage, DownloadListener listener) {
        this.bizId = bizId;
        this.webView = webView;
        this.jsData = jsData;
        this.showProgressMessage = showProgressMessage;
        this.listener = listener;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        try {
            DownloadLauncher.buildDownloadRecords(jsData, false);
            if (listener != null) {
                listener.onDownloadStarted(jsData);
            }
            if (showProgressMessage) {
                app.showToast(jsData.getJSONObject("gameInfo").getJSONObject("base").optString("gameName") + "启动下载");
            }
        } catch (Exception e) {
            e.printStackTrace();
            app.showToast("启动下载任务失败.");
        }
    }
}
