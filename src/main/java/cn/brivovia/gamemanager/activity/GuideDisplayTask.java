/*
 * Carries guide assets loaded off the main thread into the views. Pages are built from dir and
 * files first. Then the start button, frame background and page indicator are set, with the
 * indicator sized to the file count and reset to the first page.
 */
package cn.brivovia.gamemanager.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Shows the guide pages built from the guide folder, on the main thread.
 */
class GuideDisplayTask implements Runnable {
    final UserGuideActivity activity;
    final Bitmap startButton;
    final BitmapDrawable background;
    final BitmapDrawable indicatorOff;
    final BitmapDrawable indicatorOn;
    final String[] files;
    final String dir;

    GuideDisplayTask(UserGuideActivity activity, Bitmap startButton, BitmapDrawable background,
            BitmapDrawable indicatorOff, BitmapDrawable indicatorOn, String[] files, String dir) {
        this.activity = activity;
        this.startButton = startButton;
        this.background = background;
        this.indicatorOff = indicatorOff;
        this.indicatorOn = indicatorOn;
        this.files = files;
        this.dir = dir;
    }

    @Override
    public void run() {
        // The assets may arrive after the user has left; a finishing activity gets none of its
        // views touched.
        if (activity.isFinishing()) {
            return;
        }
        UserGuideActivity.callSetupGuidePages(activity, dir, files);
        // A null bitmap keeps the go button's existing image.
        if (startButton != null) {
            activity.goButton.setImageBitmap(startButton);
        }
        activity.userGuideFrame.setBackgroundDrawable(background);
        // The on drawable goes first here, although the constructor takes the off drawable before
        // the on one.
        activity.pageIndicator.setIndicatorDrawables(indicatorOn, indicatorOff);
        // The count equals files.length, e.g. five page images give five indicator positions,
        // matching the pages built above.
        activity.pageIndicator.setCount(files.length);
        activity.pageIndicator.setCurrentItem(0);
    }
}
