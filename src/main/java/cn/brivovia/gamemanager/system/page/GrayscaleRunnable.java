/*
 * Posted to the main thread by IconGrayTask, this grays the task's drawable with a zero-saturation
 * matrix and sets it as the icon's background.
 */
package cn.brivovia.gamemanager.system.page;

import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

class GrayscaleRunnable implements Runnable {
	final IconGrayTask task;

	GrayscaleRunnable(IconGrayTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		// mutate keeps the filter off other drawables that share this one's state.
		this.task.drawable.mutate();

		ColorMatrix matrix = new ColorMatrix();
		matrix.setSaturation(0.0F);
		this.task.drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
		this.task.icon.setBackgroundDrawable(this.task.drawable);
	}
}
