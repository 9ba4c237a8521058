/*
 * Posts the page's gift info to the cancel endpoint and relays the result built by
 * handleUnbookGiftResult. Null params does not return early, as it does in getGift. Instead
 * nothing is requested, and the page is still called back with state true, a null id and empty
 * data.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.browser.BrowserTab;

import org.json.JSONObject;

/**
 * Cancels a gift subscription and reports the result to the page.
 */
final class UnsubscribeGiftTask implements Runnable {
    final JSONObject params;
    final WebView webView;

    UnsubscribeGiftTask(JSONObject args, WebView webView) {
        this.params = args;
        this.webView = webView;
    }

    public void run() {
        Logger.info("call unsubscribeGift");

        String callbackId = null;
        boolean state = true;
        String msg = "";
        JSONObject result = null;

        JSONObject giftObj = null;
        JSONObject data = new JSONObject();
        try {
            if (params != null) {
                if (params.has("callbackId")) {
                    callbackId = params.getString("callbackId");
                }
                giftObj = params.getJSONObject("giftInfo");
                data.put("sceneId", giftObj.getString("sceneId"));

                // A null response gives state false with a fixed network-failure message. An
                // exception gives its own message instead.
                JSONObject responseJson = BrivoViaClientJSBridge.requestSceneAction(webView, giftObj,
                        "/api/op.ka.activity.cancel");
                if (responseJson != null) {
                    result = BrivoViaClientJSBridge.handleUnbookGiftResult(data, params, responseJson);
                } else {
                    state = false;
                    msg = "网络连接失败,请确认后重试";
                }
                BrivoViaClientJSBridge.notifyGiftStateChange(result);

            }
        } catch (Exception e) {
            state = false;
            msg = e.getMessage();
            e.printStackTrace();
        }

        // A handler result goes to the page as built. Otherwise the callback carries state, msg
        // and the sceneId data.
        if (result != null) {
            JsBridgeHelper.sendJsCallback((BrowserTab) webView, callbackId, result);
        } else {
            BrivoViaClientJSBridge.sendCallback((BrowserTab) webView, callbackId, state, msg,
                    data);
        }

    }
}
