/*
 * Lets the worker thread show the loading dialog on the main thread through
 * UrlDownloader.showLoading.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

class ShowLoadingRunnable implements Runnable {

    final UrlDownloader outer;

    ShowLoadingRunnable(final UrlDownloader downloader){
        this.outer = downloader;
    }

    @Override
    public void run() {
        outer.showLoading();
    }

}
