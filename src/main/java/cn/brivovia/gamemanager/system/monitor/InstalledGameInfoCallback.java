/*
 * Receives a server lookup of a package's game info. When the installed entry still lacks a game
 * id, it stores the id and name the server gives through the application's InstalledGameManager.
 */
package cn.brivovia.gamemanager.system.monitor;

import cn.brivovia.gamemanager.common.request.GameInfoCallback;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;

import org.json.JSONObject;

/**
 * Fills a newly installed package's game id and name from the server when the install itself
 * did not tell them (no download record, no pref_game_id_info entry).
 */
class InstalledGameInfoCallback implements GameInfoCallback {

    final PackageInstallTask task;
    final InstalledGameInfo info;

    InstalledGameInfoCallback(PackageInstallTask task, InstalledGameInfo info) {
        this.task = task;
        this.info = info;
    }

    @Override
    public void onGameInfo(String packageName, JSONObject gameInfo) {
        // Nothing to do without a reply, or when info already has a positive game id.
        if (gameInfo == null || info.gameId > 0) {
            return;
        }
        int gameId = gameInfo.optInt("gameId", -1);
        // A missing or non-positive gameId is ignored; a missing gameName falls back to the
        // package's label.
        if (gameId > 0) {
            task.pkgReceiver.owner.app.getInstalledGameManager().updateGameInfo(packageName, gameId,
                    gameInfo.optString("gameName", info.label));
        }
    }
}
