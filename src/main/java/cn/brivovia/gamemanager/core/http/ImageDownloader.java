/*
 * Both overloads run the file download through AppExecutor.runOnWorker and differ only in how they
 * report the boolean result. The page overload posts back to a script callback on the main thread;
 * the icon overload calls its callback directly from the worker.
 */
package cn.brivovia.gamemanager.core.http;

import cn.brivovia.gamemanager.api.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.api.bridge.JsBridgeHelper;
import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.common.download.IconDownloadCallback;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.thread.AppExecutor;

import java.io.File;

/**
 * Fetches images into files on a worker thread and tells the one who asked: a page's script
 * (through its callback id) or a download's icon callback.
 */
public class ImageDownloader {

    /** For a page: the script's callback gets {result, data: "file://" + path}. */
    public void download(final String url, final String path, final BrowserTab tab, final String callbackId) {
        AppExecutor.runOnWorker(new Runnable() {
            public void run() {
                // The result of downloadFile alone decides the answer; the page is given the file
                // path only when the result is true.
                final boolean ok = ApiUrls.downloadFile(url, new File(path), null);
                // With no callback id the file is still downloaded, but no answer is posted.
                if (callbackId == null) {
                    return;
                }
                // The script callback is posted to the main thread because the WebView must be
                // driven from that thread.
                AppExecutor.postToMain(new Runnable() {
                    public void run() {
                        JsBridgeHelper.sendJsCallback(tab, callbackId, BrivoViaClientJSBridge.genCallbackJson(ok,
                                ok ? "" : "download failed: " + url, ok ? "file://" + path : ""));
                    }
                });
            }
        });
    }

    /** For a download's icon. */
    public void download(final String url, final String path, final IconDownloadCallback callback) {
        AppExecutor.runOnWorker(new Runnable() {
            public void run() {
                // Unlike the page overload, this callback is called straight from the worker
                // runnable.
                callback.onIconDownloaded(ApiUrls.downloadFile(url, new File(path), null));
            }
        });
    }
}
