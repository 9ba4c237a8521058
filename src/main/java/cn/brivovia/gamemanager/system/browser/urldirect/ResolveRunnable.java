/*
 * Runs UrlDownloader.resolveDownload, which does the blocking record lookup and server request, on
 * a worker thread.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

class ResolveRunnable implements Runnable {

    final UrlDownloader outer;

    ResolveRunnable(UrlDownloader outer){
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.resolveDownload();
    }

}
