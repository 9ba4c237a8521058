/*
 * Posts the page's gift info to the dredge endpoint through callDredgeServer and passes the server
 * reply to handleDigGiftResult. A non-null handler result is sent to the page as is. A null
 * response, or any exception, instead yields a callback with state false and data holding only the
 * sceneId read so far.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.browser.BrowserTab;

import org.json.JSONObject;

/**
 * Sends a dredge gift request and reports the result to the page.
 */
final class DredgeGiftTask implements Runnable {

    final JSONObject params;
    final WebView webView;

    DredgeGiftTask(JSONObject args, WebView webView) {
        this.params = args;
        this.webView = webView;
    }

    public void run() {

        boolean state = true;
        String msg = "";
        String callbackId = null;

        JSONObject result = null;
        JSONObject giftObj = null;
        JSONObject data = new JSONObject();
        try {
            Logger.info("call dredgeGift");
            // callbackId is optional. Without it the callbacks are still sent, with a null id.
            if (params.has("callbackId")) {
                callbackId = params.getString("callbackId");
            }

            // giftInfo and its sceneId are required. If either is missing, the exception leaves
            // data empty and the callback carries the exception message.
            giftObj = params.getJSONObject("giftInfo");
            data.put("sceneId", giftObj.getString("sceneId"));
            JSONObject responseJson = BrivoViaClientJSBridge.callDredgeServer(webView, giftObj,
                    "/api/op.ka.activity.dredge");
            if (responseJson != null) {
                result = BrivoViaClientJSBridge.handleDigGiftResult(data, params, responseJson);
            } else {
                state = false;
                msg = "网络连接失败,请确认后重试";
            }
            // This runs with a null result when the server gave no response.
            BrivoViaClientJSBridge.notifyGiftStateChange(result);
        } catch (Exception e) {
            state = false;
            msg = e.getMessage();
            e.printStackTrace();
        }

        if (result != null) {
            JsBridgeHelper.sendJsCallback((BrowserTab) webView, callbackId, result);
        } else {
            BrivoViaClientJSBridge.sendCallback((BrowserTab) webView, callbackId, state, msg,
                    data);
        }

    }
}
