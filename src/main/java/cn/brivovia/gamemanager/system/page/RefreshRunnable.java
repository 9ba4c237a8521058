/*
 * Main-thread step after LoadAppsTask; bindAdapter comes first because it creates the adapter on
 * the first load, and the last line uses that adapter.
 */
package cn.brivovia.gamemanager.system.page;

class RefreshRunnable implements Runnable {
	final LoadAppsTask loader;

	RefreshRunnable(LoadAppsTask loader) {
		this.loader = loader;
	}

	@Override
	public void run() {
		this.loader.page.bindAdapter();
		this.loader.page.updateViewVisibility();
		this.loader.page.updateUpgradeCount();
		this.loader.page.adapter.notifyDataSetChanged();
	}
}
