/*
 * Forwards a lottery-state message carrying the request params to the given web view through the
 * message center in UI mode, but only once the main activity reports ready.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.os.SystemClock;
import android.webkit.WebView;

import cn.brivovia.gamemanager.activity.MainActivity;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;

import org.json.JSONObject;

final class LotteryStateTask implements Runnable {

	final JSONObject params;

	final WebView webView;

	LotteryStateTask(JSONObject params, WebView webView) {
		this.params = params;
		this.webView = webView;
	}

	public void run() {
		// Polls MainActivity.mainReady every 50 ms with no timeout, blocking this thread until the
		// flag is set.
		while (!MainActivity.mainReady) {
			SystemClock.sleep(50);
		}

		BrivoViaClientApplication.getInstance().getMessageCenter().sendMessageToView(MessageType.LOTTERY_STATE, params, MessageCenter.MODE_UI, webView);

	}
}
