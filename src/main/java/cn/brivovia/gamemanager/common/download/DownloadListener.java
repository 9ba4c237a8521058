package cn.brivovia.gamemanager.common.download;

import org.json.JSONObject;

/**
 * Told once a game download has been handed to the download service.
 */
public interface DownloadListener {

    void onDownloadStarted(JSONObject downloadInfo);
}
