/*
 * Reads a game description from the page, records the game as followed through FollowManager, and
 * reports the outcome both to the page callback and to the app's message center. gameId starts at
 * -1 and keeps that value unless base.gameId parses. That sentinel decides whether anything is
 * stored, what state is reported and whether the callback succeeds. The WebView must be a
 * BrowserTab, and its context supplies the placeholder summary.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.monitor.FollowManager;
import cn.brivovia.gamemanager.system.pojo.InterestedGame;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows the game described by the page and reports the new state.
 */
final class FollowGameTask implements Runnable {
    final JSONObject params;
    final WebView webView;

    FollowGameTask(JSONObject args, WebView webView) {
        this.params = args;
        this.webView = webView;
    }

    public void run() {
        int gameId = -1;
        String pkgName = "";
        String gameName = "";
        String gameIcon = "";

        String callbackId = null;
        try {
            if (params != null) {
                Logger.info("follow app json:" + params.toString());
                if (params.has("callbackId")) {
                    callbackId = params.getString("callbackId");
                }

                // gameInfo and gameInfo.base are required, and a missing one throws before gameId
                // is read, leaving -1. pkg, pkg.apk, pkgName, gameName and gameIcon are optional
                // and default to empty strings.
                JSONObject gameInfo = params.getJSONObject("gameInfo");
                JSONObject base = gameInfo.getJSONObject("base");
                JSONObject pkg = null;
                if (gameInfo.has("pkg")) {
                    pkg = gameInfo.getJSONObject("pkg");
                }
                JSONObject apk = null;
                if (pkg != null && pkg.has("apk")) {
                    apk = pkg.getJSONObject("apk");
                }
                // gameId is read before the name and icon fields. If a later getString throws, the
                // id stays set and the game is still followed with the fields read so far.
                gameId = base.getInt("gameId");
                if (apk != null && apk.has("pkgName")) {
                    pkgName = apk.getString("pkgName");
                }

                if (base != null && base.has("gameName")) {
                    gameName = base.getString("gameName");
                }
                if (base != null && base.has("gameIcon")) {
                    gameIcon = base.getString("gameIcon");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (gameId != -1) {
            InterestedGame gameInfo = new InterestedGame();
            gameInfo.gameName = gameName;
            gameInfo.summary = webView.getContext()
                    .getString(R.string.interested_game_no_summary);
            gameInfo.iconUrl = gameIcon;
            gameInfo.gameId = gameId;
            gameInfo.pkgName = pkgName;

            FollowManager.getInstance().addInterestedGame(gameInfo);
            // The stat is recorded only when a game was actually added.
            IoUtils.addStat(params, "btn_bookonlinegame", null, null, null);
        }

        JSONObject json = new JSONObject();
        try {
            json.put("gameId", gameId);
            json.put("pkgName", pkgName);
            // state is true only for a parsed gameId, e.g. {gameId:7,pkgName:"",state:true}. A
            // failed parse reports gameId -1 and state false.
            json.put("state", gameId != -1);
        } catch (JSONException e) {
            // nop
        }

        String msg = "";
        if (gameId == -1) {
            msg = "the game we received from web side is none!";
        }
        // The callback and the FOLLOW_STATE_CHANGE broadcast always run, even when nothing was
        // followed, so listeners also see failures with gameId -1.
        BrivoViaClientJSBridge.sendCallback((BrowserTab) webView, callbackId, gameId != -1,
                msg, json);

        // 通知关注状态改变
        BrivoViaClientApplication.getInstance()
                .getMessageCenter()
                .send(MessageType.FOLLOW_STATE_CHANGE, json,
                        MessageCenter.MODE_UI);
    }
}
