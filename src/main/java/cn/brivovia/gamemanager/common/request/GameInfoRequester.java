/*
 * Wraps one package name in a single-item list and queries GameQueryService with it. It then
 * passes only that package's entry of the answer to the callback.
 */
package cn.brivovia.gamemanager.common.request;

import android.content.Context;

import cn.brivovia.gamemanager.system.service.GameQueryService;
import cn.brivovia.gamemanager.system.pojo.ListItemInfo;
import cn.brivovia.gamemanager.thread.AppExecutor;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Asks the server which game an installed package is (GameQueryService), on a worker thread.
 * The answer has gameId, gameName, logourl, category, versionName, versionCode ... of the game.
 */
public class GameInfoRequester {

    public static void requestGameInfo(final Context context, final String packageName, final GameInfoCallback callback) {
        AppExecutor.runOnWorker(new Runnable() {
            public void run() {
                ListItemInfo item = new ListItemInfo();
                item.setPkgName(packageName);
                ArrayList<ListItemInfo> items = new ArrayList<ListItemInfo>();
                items.add(item);
                // The answer is a JSON object keyed by package name.
                JSONObject known = GameQueryService.queryGames(items);
                // A null answer and a missing key both reach the callback as null, because
                // optJSONObject returns null for a missing key. The callback runs inside the
                // worker runnable and is not posted to the main thread.
                callback.onGameInfo(packageName, known == null ? null : known.optJSONObject(packageName));
            }
        });
    }
}
