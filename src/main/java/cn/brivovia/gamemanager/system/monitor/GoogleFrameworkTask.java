/*
 * A worker task that fetches detail data for a fixed game id and converts it with
 * GameInstallHelper.parseGameInfo. It then starts the download with GoogleFrameworkCallback
 * attached, or shows a failure toast.
 */
package cn.brivovia.gamemanager.system.monitor;

import android.content.Context;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;

import org.json.JSONObject;

final class GoogleFrameworkTask implements Runnable {
    final Context context;

    GoogleFrameworkTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // Any exception from the fetch or the parse leaves game null, which sends control to the
        // toast branch.
        JSONObject game = null;
        try {
            // request game info
            game = GameInstallHelper.parseGameInfo(
                    ApiUrls.fetchGameDetail(context, "504484"));
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (game != null) {
            DownloadLauncher.startGameDownload(null, game, false, false,
                    new GoogleFrameworkCallback(this));
        } else {
            BrivoViaClientApplication.getInstance().showToast("\"谷歌框架\"下载失败");
        }
    }
}
