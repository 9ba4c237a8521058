/*
 * Posts the page's gift info to the register endpoint and relays the result. callbackId is
 * optional and giftInfo.sceneId is required. A handler result is sent to the page raw; otherwise
 * the page gets a state/message callback with the sceneId.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.browser.BrowserTab;

import org.json.JSONObject;

final class RegisterGiftTask implements Runnable {
    final JSONObject params;
    final WebView webView;

    RegisterGiftTask(JSONObject args, WebView webView) {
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
            Logger.info("call registerGift");

            if (params.has("callbackId")) {
                callbackId = params.getString("callbackId");
            }

            giftObj = params.getJSONObject("giftInfo");
            data.put("sceneId", giftObj.getString("sceneId"));

            // A null response means the request failed, and the page then gets state false with a
            // fixed network-failure message.
            JSONObject responseJson = BrivoViaClientJSBridge.requestSceneAction(webView, giftObj,
                    "/api/op.ka.activity.register");

            if (responseJson != null) {
                result = BrivoViaClientJSBridge.handleRegisterGiftResult(data, params, responseJson);
            } else {
                state = false;
                msg = "网络连接失败,请确认后重试";
            }
            // Notified before the callback is sent, even when result is null.
            BrivoViaClientJSBridge.notifyGiftStateChange(result);
        } catch (Exception e) {
            state = false;
            msg = e.getMessage();
            e.printStackTrace();
        }

        // If the notification threw after result was built, the built result is still what the
        // page receives.
        if (result != null) {
            JsBridgeHelper.sendJsCallback((BrowserTab) webView, callbackId, result);
        } else {
            BrivoViaClientJSBridge.sendCallback((BrowserTab) webView, callbackId, state, msg,
                    data);
        }
    }
}
