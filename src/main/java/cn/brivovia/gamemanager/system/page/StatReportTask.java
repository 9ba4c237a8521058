package cn.brivovia.gamemanager.system.page;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the download of the detail page's game with its stat info, on a worker: both are wrapped
 * into the one object DownloadLauncher takes.
 */
class StatReportTask implements Runnable {
    final GameDetailPage page;
    final JSONObject gameInfo;
    final JSONObject statInfo;

    StatReportTask(GameDetailPage page, JSONObject gameInfo, JSONObject statInfo) {
        this.page = page;
        this.gameInfo = gameInfo;
        this.statInfo = statInfo;
    }

    @Override
    public void run() {
        try {
            JSONObject info = new JSONObject();
            info.put("gameInfo", gameInfo);
            info.put("statInfo", statInfo);
            DownloadLauncher.startGameDownload(info, true);
        } catch (JSONException e) {
            BrivoViaClientApplication.getInstance().showToast("启动下载任务失败.");
            e.printStackTrace();
        }
    }
}
