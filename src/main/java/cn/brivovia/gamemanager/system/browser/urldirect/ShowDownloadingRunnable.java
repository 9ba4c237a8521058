package cn.brivovia.gamemanager.system.browser.urldirect;

class ShowDownloadingRunnable implements Runnable {

    /**
     * The queued record's name for the toast; may be null.
     */
    final String gameName;
    final UrlDownloader outer;

    ShowDownloadingRunnable(final UrlDownloader downloader, final String gameName){
        this.outer = downloader;
        this.gameName = gameName;
    }

    @Override
    public void run() {
        outer.showDownloading(gameName);
    }

}
