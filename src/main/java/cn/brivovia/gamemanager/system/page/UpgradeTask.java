/*
 * Runs on a worker from UpgradePage.startUpgrade. It builds the download JSON for one item from
 * its stored package JSON and starts the download. It then counts the click under a key chosen by
 * a notification preference, and finally posts UpgradeDoneRunnable so the row changes on the main
 * thread.
 */
package cn.brivovia.gamemanager.system.page;

import android.widget.Button;

import org.json.JSONObject;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;

class UpgradeTask implements Runnable {
	final UpgradePage page;
	final UpgradeItem item;
	/**
	 * Passed through to startGameDownload; a row click passes true and upgradeAll passes false.
	 */
	final boolean upgrade;
	final UpgradeViewHolder holder;
	final Button button;

	UpgradeTask(UpgradePage page, UpgradeItem item, boolean upgrade,
			UpgradeViewHolder holder, Button button) {
		this.page = page;
		this.item = item;
		this.upgrade = upgrade;
		this.holder = holder;
		this.button = button;
	}

	@Override
	public void run() {
		String gameName = item.gameInfo.label;
		String packageName = item.gameInfo.packageInfo.packageName;

		if (gameName == null || "".equals(gameName)) {
			// label not returned by packageinfo.
			gameName = (String) page.packageManager
					.getApplicationLabel(item.gameInfo.packageInfo.applicationInfo);
		}
		JSONObject pkgJson = item.gameInfo.pkgInfo.pkgJson;
		JSONObject json = page.buildGameInfoJson(pkgJson, packageName, gameName);
		DownloadLauncher.startGameDownload(json, upgrade);
		// Both preferences are read each time the task runs; the notification id defaults to 0 and
		// is appended after the game id.
		if (page.hostContext.getPreferences().getBoolean(
				UpgradePage.PREF_KEY_FROM_NOTIFICTIONS_UPGRADE, false)) {
			int id = page.hostContext.getPreferences().getInt(
					UpgradePage.PREF_KEY_FROM_NOTIFICTIONS_ID, 0);
			page.statistics.countKey("btn_upgrade`wdyx_kgxyx_xx`"
					+ item.gameInfo.gameId + "`" + id);
			Logger.debug("wdyx_kgxyx_xx>>>>>>" + item.gameInfo.gameId + "`"
					+ id);
		} else
			page.statistics.countKey("btn_upgrade`wdyx_kgxyx`"
					+ item.gameInfo.gameId + "`");
		// Posted only after the download call returns, so the row switches to its upgrading state
		// once the request has been made.
		AppExecutor.postToMain(new UpgradeDoneRunnable(this));
	}
}
