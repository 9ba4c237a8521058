/*
 * Hands the download-info JSON, which was fetched on a worker thread and may be null, to
 * UrlDownloader.launchDownload on the main thread.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

import org.json.JSONObject;

class LaunchRunnable implements Runnable {

    final UrlDownloader outer;
    final JSONObject json;

    LaunchRunnable(final UrlDownloader downloader, final JSONObject json){
        this.outer = downloader;
        this.json = json;
    }

    @Override
    public void run() {
        outer.launchDownload(json);
    }

}
