/*
 * Closing the downloader's dialog with its button marks the owning UrlDownloader as cancelled, so
 * its pending toast or download launch is skipped.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

import cn.brivovia.gamemanager.system.ui.DialogButtonListener;
import cn.brivovia.gamemanager.system.ui.MessageDialog;

class ButtonListener implements DialogButtonListener {

    final UrlDownloader outer;

    ButtonListener(UrlDownloader outer) {
        this.outer = outer;
    }

    @Override
    public boolean onButtonClick(MessageDialog dialog) {
        outer.markCancelled();
        return true;
    }
}
