package cn.brivovia.gamemanager.system.browser.urldirect;

class ShowDownloadingRunnable implements Runnable {

    /**
     * Holds the queued record's name for the toast, not an address, and may be null.
     */
    final String url;
    final UrlDownloader outer;

    ShowDownloadingRunnable(final UrlDownloader downloader, final String url){
        this.outer = downloader;
        this.url = url;
    }

    @Override
    public void run() {
        outer.showDownloading(url);
    }

}
