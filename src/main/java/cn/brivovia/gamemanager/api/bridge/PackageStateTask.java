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
				JSONObject jsonObject = new JSONObject();
				JSONObject jo = games.getJSONObject(i);
				int gameId = jo.getInt("gameId");
				int playType = jo.getInt("playType");
				int type = 0;
				if(playType == 1 || playType == 0) {
					type = 1;
				} else if(playType == -1 && jo.has("serverUrl")) {
					type = 2;
				}

				if(type == 1) {
					String pkgName = jo.getString("pkgName");
					int version = jo.getInt("versionCode");

					String state = GamePackageStateHelper.getPackageState(app, gameId, pkgName, version);

					long total = 0;
					long soFar = 0;
					DownloadRecord record = dataManager.getApkDownloadRecord(gameId, pkgName);
					if (record != null) {
						total = record.totalBytes;
						soFar = record.downloadedBytes;
						DownloadRecord gRecord = dataManager.getDataPackageDownloadRecord(gameId, pkgName);
						if (gRecord != null) {
							total += gRecord.totalBytes;
							soFar += gRecord.downloadedBytes;
						}
					}

					jsonObject.put("downloadedBytes", soFar);
					jsonObject.put("fileSize", total);
					jsonObject.put("pkgName", pkgName);
					jsonObject.put("state", state);
					jsonObject.put("gameId", gameId);
				} else if(type == 2) {
					jsonObject.put("state", "400");
					jsonObject.put("gameId", gameId);
				} else {
					jsonObject.put("state", "1");
					jsonObject.put("gameId", gameId);
				}
				jsonObject.put("gameId", gameId);
				gameInfos.put(jsonObject);
			}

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
