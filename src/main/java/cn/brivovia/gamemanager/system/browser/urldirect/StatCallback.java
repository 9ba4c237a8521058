/*
 * Counts a download start with the application's stat reporter, followed by the downloader's
 * resource id, and picks the counted key by the downloader's local flag.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.download.DownloadListener;

import org.json.JSONObject;

class StatCallback implements DownloadListener {

    final UrlDownloader outer;

    StatCallback(UrlDownloader outer) {
        this.outer = outer;
    }

    @Override
    public void onDownloadStarted(JSONObject object) {
        // Only the first array element differs between the two branches.
        if(outer.local) {
            BrivoViaClientApplication.getInstance().getStatReporter().countKeys(new String[]{"btn_down`lyq`", outer.resourceId, "`"});
        } else{
            BrivoViaClientApplication.getInstance().getStatReporter().countKeys(new String[]{"btn_down`wl`", outer.resourceId, "`"});
        }
    }
}
