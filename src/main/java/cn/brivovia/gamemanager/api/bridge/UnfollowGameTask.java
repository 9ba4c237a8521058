/*
 * Removes a followed game named by the page and reports the outcome to the page callback and the
 * message center. gameId starts at -1, and only a parsed id triggers the delete and the stat. The
 * callback's success flag is FollowManager's return value.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.monitor.FollowManager;
import cn.brivovia.gamemanager.util.IoUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Unfollows the game described by the page and reports the new state.
 */
final class UnfollowGameTask implements Runnable {
    final JSONObject params;
    final WebView webView;

    UnfollowGameTask(JSONObject args, WebView webView) {
        this.params = args;
        this.webView = webView;
    }

    public void run() {
        int gameId = -1;
        String pkgName = "";
        boolean deleteInterestGameSucc = false;
        String callbackId = null;
        if (params != null) {
            try {
                if (params.has("callbackId")) {
                    callbackId = params.getString("callbackId");
                }
                JSONObject gameInfo = params.getJSONObject("gameInfo");
                // Reads gameInfo.key, not base as following does. gameId is read before pkgName,
                // so a missing pkgName still deletes the game and reports pkgName as empty.
                JSONObject key = gameInfo.getJSONObject("key");
                gameId = key.getInt("gameId");
                pkgName = key.getString("pkgName");
            } catch (JSONException e) {
                // nop
            }
            if (gameId != -1) {
                deleteInterestGameSucc = FollowManager.getInstance().deleteInterestedGame(webView.getContext(), gameId);
                IoUtils.addStat(params, "btn_unbookonlinegame", null, null, null);
            }
        }


        JSONObject json = new JSONObject();
        try {
            json.put("gameId", gameId);
            json.put("pkgName", pkgName);
            // state is false whether or not the delete succeeded.
            json.put("state", false);
        } catch (JSONException e) {
            // nop
        }

        String msg = "";
        // Null params, a missing id or a failed delete all produce this message, e.g. gameId:-1
        // when nothing parsed.
        if (!deleteInterestGameSucc) {
            msg = "delete interested game failed! gameId:" + gameId;
        }
        // The callback and the FOLLOW_STATE_CHANGE broadcast are always sent, even when nothing
        // was deleted.
        BrivoViaClientJSBridge.sendCallback((BrowserTab) webView, callbackId,
                deleteInterestGameSucc, msg, json);

        // 通知关注状态改变
        BrivoViaClientApplication.getInstance()
                .getMessageCenter()
                .send(MessageType.FOLLOW_STATE_CHANGE, json,
                        MessageCenter.MODE_UI);
    }
}
