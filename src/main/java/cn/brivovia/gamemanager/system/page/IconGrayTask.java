/*
 * UpgradePage.setGrayIcon queues this on a worker; run only posts a GrayscaleRunnable built from
 * these fields, so the drawable and view change on the main thread.
 */
package cn.brivovia.gamemanager.system.page;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import cn.brivovia.gamemanager.thread.AppExecutor;

class IconGrayTask implements Runnable {
	final UpgradePage page;
	final Drawable drawable;
	final ImageView icon;

	IconGrayTask(UpgradePage page, Drawable drawable, ImageView icon) {
		this.page = page;
		this.drawable = drawable;
		this.icon = icon;
	}

	@Override
	public void run() {
		AppExecutor.postToMain(new GrayscaleRunnable(this));
	}
}
