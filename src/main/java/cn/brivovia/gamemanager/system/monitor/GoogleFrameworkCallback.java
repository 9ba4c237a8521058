/*
 * A download listener attached by GoogleFrameworkTask; its one overridden event, the download
 * start, reports a fixed stat key set that carries the same id the task fetched.
 */
package cn.brivovia.gamemanager.system.monitor;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.download.DownloadListener;

import org.json.JSONObject;

class GoogleFrameworkCallback implements DownloadListener {
    final GoogleFrameworkTask owner;

    GoogleFrameworkCallback(GoogleFrameworkTask owner) {
        this.owner = owner;
    }

    @Override
    public void onDownloadStarted(JSONObject downloadInfo) {
        BrivoViaClientApplication.getInstance().getStatReporter().countKeys(
                new String[]{"btn_down`ggkjdhk`", "504484", "`"});
    }
}
