/*
 * Main-thread step after UpgradeTask; holder and button are null when upgradeAll found no rendered
 * row, and in that case only the list is redrawn.
 */
package cn.brivovia.gamemanager.system.page;

class UpgradeDoneRunnable implements Runnable {
	final UpgradeTask task;

	UpgradeDoneRunnable(UpgradeTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if ((this.task.holder != null) && (this.task.button != null)) {
			this.task.page.showUpgradingState(this.task.holder,
					this.task.button);
			this.task.holder.ignoreButton.setEnabled(false);
		}

		task.page.adapter.notifyDataSetChanged();
	}
}
