/*
 * Worker half of list loading: it builds the upgrade lists off the main thread, then posts
 * RefreshRunnable to show them.
 */
package cn.brivovia.gamemanager.system.page;

import cn.brivovia.gamemanager.thread.AppExecutor;

class LoadAppsTask implements Runnable {
	final UpgradePage page;

	LoadAppsTask(UpgradePage page) {
		this.page = page;
	}

	@Override
	public void run() {
		this.page.buildUpgradeLists();
		AppExecutor.postToMain(new RefreshRunnable(this));
	}
}
