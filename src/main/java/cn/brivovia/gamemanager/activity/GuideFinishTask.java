/*
 * Releases the guide page bitmaps. Each page's image view is emptied and its bitmap recycled. The
 * page list is then cleared, so those pages cannot be shown again.
 */
package cn.brivovia.gamemanager.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

/**
 * Some seconds after the guide was left: its page bitmaps are taken off their views and freed.
 */
class GuideFinishTask implements Runnable {
    final UserGuideActivity activity;

    GuideFinishTask(UserGuideActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Nothing to free when the pages were never built.
        if (activity.guidePages == null) {
            return;
        }
        for (View page : activity.guidePages) {
            ImageView image = (ImageView) page.findViewById(cn.brivovia.gameqq.R.id.image);
            Drawable drawable = image.getDrawable();
            // The view lets go of the drawable before its bitmap is recycled, so it never draws a
            // recycled bitmap.
            image.setImageDrawable(null);
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                // The isRecycled test means a bitmap reached a second time is recycled only once.
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
        }
        activity.guidePages.clear();
    }
}
