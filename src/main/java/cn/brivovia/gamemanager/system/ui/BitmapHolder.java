/*
 * Reference-counts a bitmap between the caches and the image views that show it. setCached and
 * setDisplayed adjust the counts, and checkState recycles the bitmap when both reach zero after it
 * has been shown.
 */
package cn.brivovia.gamemanager.system.ui;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

/**
 * Bitmap drawable that counts the caches and image views holding it, and recycles its bitmap
 * once it has been shown and neither holds it any more.
 */
public class BitmapHolder extends BitmapDrawable {
    private int cacheCount = 0;
    private int displayCount = 0;
    private boolean hasBeenDisplayed = false;

    public BitmapHolder(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }

    public synchronized void setCached(boolean cached) {
        cacheCount += cached ? 1 : -1;
        checkState();
    }

    public synchronized void setDisplayed(boolean displayed) {
        if (displayed) {
            displayCount++;
            hasBeenDisplayed = true;
        } else {
            displayCount--;
        }
        checkState();
    }

    /**
     * Example: cached, then displayed, then uncached leaves counts 0 and 1, so nothing happens.
     * Undisplayed then gives 0 and 0 with a shown bitmap, and it is recycled. Bitmaps that were
     * never shown are never recycled here.
     */
    private void checkState() {
        Bitmap bitmap = getBitmap();
        if (cacheCount <= 0 && displayCount <= 0 && hasBeenDisplayed && bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
