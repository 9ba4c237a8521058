package cn.brivovia.gamemanager.common.request;

import android.content.Context;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.thread.AppExecutor;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server which game an installed package is (api game.queryGames), on a worker thread.
 * The answer has gameId, gameName, logourl, category, versionName, versionCode ... of the game.
 */
public class GameInfoRequester {

    public static void requestGameInfo(final Context context, final String packageName, final GameInfoCallback callback) {
        AppExecutor.runOnWorker(new Runnable() {
            public void run() {
                JSONObject game = null;
                try {
                    JSONObject item = new JSONObject();
                    item.put("pkgName", packageName);
                    JSONObject data = new JSONObject();
                    data.put("list", new JSONArray().put(item));
                    JSONObject reply = ApiUrls.requestApi(data, null, context, "/api/game.queryGames");
                    if (reply != null && reply.optJSONObject("data") != null) {
                        game = reply.getJSONObject("data").optJSONObject(packageName);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                callback.onGameInfo(packageName, game);
            }
        });
    }
}
