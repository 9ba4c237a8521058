package cn.brivovia.gamemanager.api.bridge.xhr;

import android.webkit.WebView;

import cn.brivovia.gamemanager.common.cache.TimedCache;

class SendFromFileTask implements Runnable {
    final XhrRequest outer;
    final String url;
    final TimedCache cache;
    final int cacheTime;
    final WebView view;

    SendFromFileTask(XhrRequest outer, String url, TimedCache cache, int cacheTime, WebView obj) {
        super();
        this.outer = outer;
        this.url = url;
        this.cache = cache;
        this.cacheTime = cacheTime;
        this.view = obj;
    }

    public void run() {
        outer.sendFromFile(url, cache, cacheTime, view, false);
    }
}
