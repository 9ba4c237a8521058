/*
 * Checks an image URL sent by the page and either hands it to the application's image downloader
 * or answers the page with an error callback. The constructor stores the request JSON and the
 * WebView. The WebView must be a BrowserTab, because both paths cast it. run first reads
 * callbackId and url, then takes the target file name from the URL's last path segment.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.net.Uri;
import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.util.AppHelper;

import java.io.File;

import org.json.JSONObject;

/**
 * Downloads an image requested by the page into the web images directory.
 */
final class DownloadImageTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    DownloadImageTask(JSONObject args, WebView webView) {
        this.params = args;
        this.webView = webView;
    }

    public void run() {
        String callbackId = null;
        String urlToDown = null;
        String fileName = null;
        Uri uri = null;

        try {
            callbackId = params.getString("callbackId");
            urlToDown = params.getString("url");

            uri = Uri.parse(urlToDown);
            // Only the name is kept, so the file stays inside the web images directory.
            fileName = uri.getLastPathSegment() == null ? null : new File(uri.getLastPathSegment()).getName();

        } catch (Exception e) {
            // Parse errors are only logged. The fields left null then make the check below fail.
            e.printStackTrace();
        }

        try {
            final String lowerName = (fileName == null) ? "" : fileName.toLowerCase();
            final String scheme = (uri == null) ? "" : uri.getScheme();
            final boolean isOK = uri != null
                    && "http".equalsIgnoreCase(scheme)
                    && fileName != null // 非hierarchical,比如javascript,aaabbb
                    && (lowerName.endsWith("png") || lowerName.endsWith("jpg")
                    || lowerName.endsWith("jpeg") || lowerName.endsWith("gif"));

            if (isOK) {
                // The file is written as fileName directly under the web images directory. On this
                // path the downloader gets the tab and callbackId, and no callback is sent here.
                String fullPath = AppHelper.getWebImagesDir(
                        BrivoViaClientApplication.getInstance()).getAbsolutePath()
                        + "/" + fileName;

                BrivoViaClientApplication.getInstance()
                        .getImageDownloader()
                        .download(urlToDown, fullPath, (BrowserTab) webView,
                                callbackId);
            } else {
                // Without a callbackId a rejected request is dropped silently. Otherwise the page
                // gets a failure callback naming the URL.
                if (callbackId != null) {
                    final JSONObject result = BrivoViaClientJSBridge
                            .genCallbackJson(false, "url error:" + urlToDown,
                                    "");
                    JsBridgeHelper.sendJsCallback((BrowserTab) webView,
                            callbackId, result);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
