/*
 * Declares the one callback through which GameInfoRequester hands back a package's game data.
 */
package cn.brivovia.gamemanager.common.request;

import org.json.JSONObject;

/**
 * Answer of GameInfoRequester: the server's game for the package, or null when it has none.
 */
public interface GameInfoCallback {

    void onGameInfo(String packageName, JSONObject gameInfo);
}
