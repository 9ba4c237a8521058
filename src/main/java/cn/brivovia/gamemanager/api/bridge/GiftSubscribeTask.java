/*
 * Subscribes the page to a gift activity. It reads giftInfo from the request args, posts it
 * through requestSceneAction to the subscribe endpoint, broadcasts the gift state change, and
 * answers the page with a callback.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.system.browser.BrowserTab;

import org.json.JSONObject;

final class GiftSubscribeTask implements Runnable {

	final JSONObject params;

	final WebView webView;

	GiftSubscribeTask(JSONObject requestArgs, WebView wv) {
		this.params = requestArgs;
		this.webView = wv;
	}

	public void run() {
		boolean succ = true;
		String msg = "";
		JSONObject responseArgs = null;
		JSONObject data = new JSONObject();
		String callbackId = null;
		try {
			if (params.has("callbackId")) {
				callbackId = params.getString("callbackId");
			}

			JSONObject giftInfo = params.getJSONObject("giftInfo");

			data.put("sceneId", giftInfo.getString("sceneId"));

			JSONObject result = BrivoViaClientJSBridge.requestSceneAction(webView, giftInfo,
					"/api/op.ka.activity.subscribe");
			String errMsg = "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25,\u8bf7\u786e\u8ba4\u540e\u91cd\u8bd5";
			// A null result is treated as a network failure and reported with the fixed message
			// above.
			if (result != null) {
				responseArgs = BrivoViaClientJSBridge.handleBookGiftResult(data, params, result);
			} else {
				msg = errMsg;
				succ = false;
			}

			// This is called even when result was null, in which case responseArgs is still null.
			BrivoViaClientJSBridge.notifyGiftStateChange(responseArgs);

		} catch (Exception e) {
			msg = e.getMessage();
			succ = false;
			e.printStackTrace();
		}
		// When handleBookGiftResult produced a response, it is sent as is. Otherwise, including
		// after any exception, a generic callback carries succ, msg and data, which holds only
		// sceneId.
		if (responseArgs != null) {
			JsBridgeHelper.sendJsCallback((BrowserTab) webView, callbackId, responseArgs);
		} else {
			BrivoViaClientJSBridge.sendCallback((BrowserTab)webView, callbackId, succ, msg,
					data);
		}
	}
}
