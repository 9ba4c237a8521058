/*
 * Reports to the page the install and download state of each requested game, plus the current
 * network type. For each entry in gameInfos it picks a category from playType. For package-based
 * games it looks up the package state and the combined download progress. It then adds one state
 * object per game to the reply. Any exception ends the loop and produces a failed callback.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.system.packagestate.GamePackageStateHelper;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;

import org.json.JSONArray;
import org.json.JSONObject;

final class PackageStateTask implements Runnable {

	final JSONObject params;

	final WebView webView;

	PackageStateTask(JSONObject args, WebView wv) {
		params = args;
		webView = wv;

	}

	public void run() {
		BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
		DataManager dataManager = app.getDataManager();
		boolean succ = true;
		String msg = "";
		String callbackId = null;
		JSONObject data = new JSONObject();
		JSONArray gameInfos = new JSONArray();
		
		try {
			callbackId = params.getString("callbackId");
			JSONArray games = params.getJSONArray("gameInfos");
			for(int i = 0, count = games.length(); i < count; i++) {
				JSONObject gameState = new JSONObject();
				JSONObject game = games.getJSONObject(i);
				int gameId = game.getInt("gameId");
				int playType = game.getInt("playType");
				// playType 0 or 1 marks a package-based game (type 1), and playType -1 with a
				// serverUrl key gives type 2. Anything else stays type 0; for example, playType -1
				// without serverUrl yields state "1".
				int type = 0;
				if(playType == 1 || playType == 0) {
					type = 1;
				} else if(playType == -1 && game.has("serverUrl")) {
					type = 2;
				}

				if(type == 1) {
					String pkgName = game.getString("pkgName");
					int version = game.getInt("versionCode");

					String state = GamePackageStateHelper.getPackageState(app, gameId, pkgName, version);

					long total = 0;
					long soFar = 0;
					// Progress sums the APK record and the data-package record; an APK at 100 of
					// 300 bytes plus data at 50 of 200 gives downloadedBytes 150 and fileSize 500.
					// The data record is consulted only when an APK record exists, so without one
					// both values stay 0.
					DownloadRecord record = dataManager.getApkDownloadRecord(gameId, pkgName);
					if (record != null) {
						total = record.totalBytes;
						soFar = record.downloadedBytes;
						DownloadRecord dataRecord = dataManager.getDataPackageDownloadRecord(gameId, pkgName);
						if (dataRecord != null) {
							total += dataRecord.totalBytes;
							soFar += dataRecord.downloadedBytes;
						}
					}

					gameState.put("downloadedBytes", soFar);
					gameState.put("fileSize", total);
					gameState.put("pkgName", pkgName);
					gameState.put("state", state);
					gameState.put("gameId", gameId);
				} else if(type == 2) {
					// The non-package categories get fixed state codes, sent to the page as
					// strings.
					gameState.put("state", "400");
					gameState.put("gameId", gameId);
				} else {
					gameState.put("state", "1");
					gameState.put("gameId", gameId);
				}
				gameState.put("gameId", gameId);
				gameInfos.put(gameState);
			}

			// The network type is added once for the whole reply, not per game.
			data.put("gameInfos", gameInfos);
			data.put("network", app.getNetworkMonitor().getNetworkType());
			
			Logger.debug(">>>> getPackageState callbackId: " + callbackId + " Json: " + data.toString());
		} catch (Exception e) {
			msg = e.getMessage();
			succ = false;
			e.printStackTrace();
		}

		BrivoViaClientJSBridge.sendCallback((BrowserTab)webView, callbackId, succ, msg, data);
	}
}
