package cn.brivovia.gamemanager.common.download;

import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

import org.json.JSONObject;

/**
 * Version warning on a mobile network: "仍然下载" (onCancel) puts the download in the WiFi queue.
 */
class QueueDownloadCallback implements ConfirmCallback {

    final String bizId;
    final WebView webView;
    final JSONObject jsData;
    final boolean showProgressMessage;
    final DownloadListener listener;

    QueueDownloadCallback(String bizId, WebView webView, JSONObject jsData, boolean showProgressMessage, DownloadListener listener) {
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
            DownloadLauncher.buildDownloadRecords(jsData, true);
            if (listener != null) {
                listener.onDownloadStarted(jsData);
            }
            app.showToast("已加入下载队列,WiFi下自动下载.");
        } catch (Exception e) {
            e.printStackTrace();
            app.showToast("启动下载任务失败.");
        }
    }
}
