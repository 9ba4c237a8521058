/*
 * Answers the page's installed-games query. It snapshots the installed game map, builds a JSON
 * array holding the gameId and packageName of each entry with a known game id, and returns it
 * through sendCallback.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class InstalledGamesTask implements Runnable {

	final JSONObject params;

	final WebView webView;

	InstalledGamesTask(JSONObject args, WebView wv) {
		params = args;
		webView = wv;
	}

	public void run() {
		// The values are copied into a new list before iterating, so the loop works on a snapshot
		// taken at this point.
		List<InstalledGameInfo> installList = new ArrayList<InstalledGameInfo>(BrivoViaClientApplication.getInstance().getInstalledGameManager().getInstalledGames().values());
		boolean succ = true;
		String msg = "";
		String callbackId = null;
		JSONArray games = null;
		try {
			Logger.debug("into getInstallGame");
			// A missing callbackId throws here, so games stays null and the callback reports
			// failure with the exception message.
			callbackId = params.getString("callbackId");
			games = new JSONArray();
			JSONObject data;
			for (InstalledGameInfo info : installList) {
				// Entries whose gameId is -1 are left out.
				if (-1 != info.gameId) {
					Logger.debug("gameId : " + info.gameId);
					data = new JSONObject();
					data.put("gameId", info.gameId);
					data.put("packageName", info.packageInfo.packageName);
					games.put(data);
				}
			}
		} catch (Exception e) {
			msg = e.getMessage();
			succ = false;
			e.printStackTrace();
		}

		BrivoViaClientJSBridge.sendCallback((BrowserTab)webView, callbackId, succ, msg, games);
	}
}
