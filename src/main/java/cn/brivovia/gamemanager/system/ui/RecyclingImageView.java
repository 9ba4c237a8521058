/*
 * Reports to each BitmapHolder when this view starts and stops showing it.
 */
package cn.brivovia.gamemanager.system.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view that tells a {@link BitmapHolder} when it starts and stops showing it.
 */
public class RecyclingImageView extends ImageView {
    public RecyclingImageView(Context context) {
        super(context);
    }

    public RecyclingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        Drawable previous = getDrawable();
        super.setImageDrawable(drawable);
        // The new drawable is counted before the old one is released. Setting the same holder
        // again goes from 1 to 2 to 1 and never reaches 0, so it is not recycled. Passing null
        // only releases the old one.
        if (drawable instanceof BitmapHolder) {
            ((BitmapHolder) drawable).setDisplayed(true);
        }
        if (previous instanceof BitmapHolder) {
            ((BitmapHolder) previous).setDisplayed(false);
        }
    }
}
