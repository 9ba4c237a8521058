/*
 * Sends the client's installed packages to the server in one request and returns the reply's data
 * object. Any failure is reported as null instead of being thrown.
 */
package cn.brivovia.gamemanager.system.service;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.brivovia.gamemanager.api.client.ApiResultCode;
import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.pojo.ListItemInfo;
import cn.brivovia.gamemanager.util.IoUtils;

/**
 * Asks the game server (/api/game.queryGames) about installed packages. The reply holds an entry,
 * keyed by package name, for each package the server knows; null when the server failed.
 */
public class GameQueryService {

    public static JSONObject queryGames(ArrayList<ListItemInfo> items) {
        try {
            JSONArray list = new JSONArray();
            // Each item becomes one entry with pkgName, versionCode, gameId and channel. An empty
            // list is still sent, as an empty array.
            for (ListItemInfo item : items) {
                JSONObject o = new JSONObject();
                o.put("pkgName", item.getPkgName());
                o.put("versionCode", item.getVersionCode());
                o.put("gameId", item.getGameId());
                o.put("channel", item.getChannel());
                list.put(o);
            }
            JSONObject data = new JSONObject();
            data.put("list", list);
            JSONObject reply = ApiUrls.request(data, BrivoViaClientApplication.getInstance(), "/api/game.queryGames");
            JSONObject state = reply == null ? null : reply.optJSONObject("state");
            // Success requires a reply, a state object and a success code. If the reply lacks a
            // data object, optJSONObject makes the result null as well.
            if (state != null && ApiResultCode.isSuccess(IoUtils.getJsonString(state, "code"))) {
                return reply.optJSONObject("data");
            }
        } catch (Exception e) {
            Logger.error("queryGames: " + e);
        }
        return null;
    }
}
