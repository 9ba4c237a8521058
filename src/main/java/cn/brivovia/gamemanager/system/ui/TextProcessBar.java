/*
 * Paints a grey track, then a green fill up to progress percent, then a dark overlay while
 * pressed, and finally centres the icon and text together as one block. Every setter stores its
 * value and invalidates. handleTouch takes touch events forwarded from another view, since this
 * view does not handle touches itself. setProgressText with a percent sets both the fill and the
 * suffix, while setProgress alone changes only the fill.
 */
package cn.brivovia.gamemanager.system.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * Progress bar that fills to its progress (0-100) and shows a label, an optional percentage and
 * an optional icon in its middle. The label is what {@link #getText()} returns.
 */
public class TextProcessBar extends View {
    private static final int COLOR_TRACK = 0xFFDDDDDD;
    private static final int COLOR_PROGRESS = 0xFF4CAF50;
    /**
     * Translucent black with alpha 0x33, darkening whatever is drawn beneath it.
     */
    private static final int COLOR_PRESSED = 0x33000000;
    private static final int COLOR_TEXT = 0xFF222222;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int progress = 0;
    private String text = "";
    /**
     * Null means no percentage suffix; setProgress alone never changes this field.
     */
    private Integer percent = null;
    private Drawable icon = null;
    private boolean pressed = false;

    public TextProcessBar(Context context) {
        this(context, null);
    }

    public TextProcessBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 15 sp converted to pixels with the current scale, so the text follows the user's font
        // size setting.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
    }

    public String getText() {
        return text;
    }

    public void setProgress(int progress) {
        // Clamped to 0..100: 130 becomes 100 and -5 becomes 0.
        this.progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    /**
     * Sets the label; a non-null percent also sets the progress and is shown after the label.
     */
    public void setProgressText(Integer percent, String label) {
        this.percent = percent;
        // A null label becomes "", so getText and onDraw never see null.
        this.text = label == null ? "" : label;
        if (percent != null) {
            setProgress(percent.intValue());
        }
        invalidate();
    }

    /**
     * Icon before the label from a drawable resource; 0 or -1 shows none.
     */
    public void setBitmap(int drawableRes) {
        // Any value of 0 or below clears the icon.
        icon = drawableRes > 0 ? getResources().getDrawable(drawableRes) : null;
        invalidate();
    }

    /**
     * The bar lies over a button: it shows the pressed state of the touches given to the button.
     */
    public void handleTouch(MotionEvent event) {
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        if (action == MotionEvent.ACTION_DOWN) {
            // Only DOWN, UP and CANCEL change the pressed state; other actions just repaint.
            pressed = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            pressed = false;
        }
        invalidate();
    }

    public void release() {
        // Drops the icon reference, so the next draw has no icon and recentres the text.
        icon = null;
    }

    /** The text drawn: the label, then the percentage when one is set. */
    String getDisplayText() {
        // Example: label "Downloading" with percent 42 gives "Downloading 42%".
        return percent == null ? text : text + " " + percent + "%";
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth(), h = getHeight();
        paint.setColor(COLOR_TRACK);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setColor(COLOR_PROGRESS);
        // Float division keeps fractional widths: width 300 at progress 33 fills 99 px.
        canvas.drawRect(0, 0, w * progress / 100f, h, paint);
        if (pressed) {
            paint.setColor(COLOR_PRESSED);
            canvas.drawRect(0, 0, w, h, paint);
        }
        String shown = getDisplayText();
        float textWidth = paint.measureText(shown);
        // The icon is half the height and the gap a third of the icon: h 60 gives an icon of 30
        // and a gap of 10.
        int iconSize = icon == null ? 0 : h / 2;
        int gap = icon == null ? 0 : iconSize / 3;
        // left centres the combined width of icon, gap and text; with no icon both are 0 and only
        // the text is centred.
        float left = (w - textWidth - iconSize - gap) / 2f;
        if (icon != null) {
            icon.setBounds((int) left, (h - iconSize) / 2, (int) left + iconSize, (h + iconSize) / 2);
            icon.draw(canvas);
        }
        paint.setColor(COLOR_TEXT);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Ascent is negative, so (h - ascent - descent) / 2 puts the baseline where the glyph box
        // is vertically centred.
        canvas.drawText(shown, left + iconSize + gap, (h - fm.ascent - fm.descent) / 2f, paint);
    }
}
