/*
 * Draws one square mark per page in a horizontal row centred in the view, each mark as tall as the
 * view and followed by a gap of one mark width. The mark at currentItem uses the "on" drawable or
 * a white dot, and every other mark uses the "off" drawable or a grey dot. Each setter stores one
 * field and invalidates, so onDraw always repaints from the current count, position and drawables.
 */
package cn.brivovia.gamemanager.system.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of page marks, the current one drawn "on". Marks are the given drawables, or plain dots
 * when there are none.
 */
public class SlideShowPageIndicator extends View {
    private static final int COLOR_ON = 0xFFFFFFFF;
    private static final int COLOR_OFF = 0xFF888888;

    /**
     * Shared across draws and used only for the fallback dots; its colour is set again before
     * every circle.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int pageCount = 0;
    private int currentItem = 0;
    private Drawable offDrawable;
    private Drawable onDrawable;

    public SlideShowPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count) {
        pageCount = count;
        invalidate();
    }

    public void setIndicatorDrawables(Drawable on, Drawable off) {
        onDrawable = on;
        offDrawable = off;
        invalidate();
    }

    public void setCurrentItem(int item) {
        currentItem = item;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (pageCount <= 0) {
            return;
        }
        int size = getHeight();
        int step = size * 2;
        // The row spans step * pageCount - size, since the last mark has no gap after it. Example:
        // height 10, width 100, 3 pages gives step 20, a row 50 wide and left (100 - 60 + 10) / 2
        // = 25, so marks start at 25, 45 and 65 and the row ends at 75.
        int left = (getWidth() - step * pageCount + size) / 2;
        for (int i = 0; i < pageCount; i++) {
            // If currentItem is not between 0 and pageCount - 1, every mark is drawn "off".
            boolean on = i == currentItem;
            Drawable mark = on ? onDrawable : offDrawable;
            int x = left + i * step;
            // A null drawable falls back to a dot only for its own state, so one drawable can be
            // mixed with dots.
            if (mark != null) {
                mark.setBounds(x, 0, x + size, size);
                mark.draw(canvas);
            } else {
                paint.setColor(on ? COLOR_ON : COLOR_OFF);
                canvas.drawCircle(x + size / 2f, size / 2f, size / 2f, paint);
            }
        }
    }
}
