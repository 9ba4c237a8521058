/*
 * Wraps SpecialDownloadPage's static download start in a Runnable for a worker, with the game and
 * stat JSON captured at construction.
 */
package cn.brivovia.gamemanager.system.page;

import org.json.JSONObject;

/**
 * Starts the download of the detail page's game with its stat info, on a worker, as the special
 * download page starts its own.
 */
class DownloadStartTask implements Runnable {
    final GameDetailPage page;
    final JSONObject gameInfo;
    final JSONObject statInfo;

    DownloadStartTask(GameDetailPage page, JSONObject gameInfo, JSONObject statInfo) {
        this.page = page;
        this.gameInfo = gameInfo;
        this.statInfo = statInfo;
    }

    @Override
    public void run() {
        SpecialDownloadPage.startDownloadTask(gameInfo, statInfo);
    }
}
