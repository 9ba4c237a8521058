/*
 * Forwards cancellation of the downloader's dialog to UrlDownloader.onCancelled, which raises the
 * same cancelled flag as the close button.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

import android.content.DialogInterface;

class CancelListener implements DialogInterface.OnCancelListener {

    final UrlDownloader outer;

    CancelListener(UrlDownloader downloader) {
        this.outer = downloader;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        outer.onCancelled();
    }
}
