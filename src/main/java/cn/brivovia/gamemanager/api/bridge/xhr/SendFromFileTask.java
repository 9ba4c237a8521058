/*
 * Runnable that lets XhrRequest read a file-backed response on its thread pool. It carries the
 * cache arguments through to sendFromFile and passes false as the final flag, which sendFromFile
 * forwards to sendResponse.
 */
package cn.brivovia.gamemanager.api.bridge.xhr;

import android.webkit.WebView;

import cn.brivovia.gamemanager.common.cache.TimedCache;

class SendFromFileTask implements Runnable {
    final XhrRequest request;
    final String cacheKey;
    final TimedCache cache;
    final int cacheTime;
    final WebView view;

    SendFromFileTask(XhrRequest request, String cacheKey, TimedCache cache, int cacheTime, WebView view) {
        super();
        this.request = request;
        this.cacheKey = cacheKey;
        this.cache = cache;
        this.cacheTime = cacheTime;
        this.view = view;
    }

    public void run() {
        request.sendFromFile(cacheKey, cache, cacheTime, view, false);
    }
}
