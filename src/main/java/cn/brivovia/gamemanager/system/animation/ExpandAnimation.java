/*
 * The constructor reads the start margin and picks the direction once. applyTransformation then
 * moves the bottom margin toward the end value on every frame and makes one final layout pass when
 * the animation ends.
 */
package cn.brivovia.gamemanager.system.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

/**
 * Slides a view in or out by its bottom margin: a view at margin 0 is hidden (margin down to minus
 * its height, then GONE); any other view is shown (made VISIBLE, margin up to 0).
 */
public class ExpandAnimation extends Animation {
    private final View target;
    private final LinearLayout.LayoutParams params;
    private final int marginStart;
    private final int marginEnd;
    private final boolean hide;
    private boolean ended = false;

    public ExpandAnimation(View target, int durationMs) {
        setDuration(durationMs);
        this.target = target;
        // The cast requires a LinearLayout parent; any other kind of layout params throws
        // ClassCastException.
        params = (LinearLayout.LayoutParams) target.getLayoutParams();
        marginStart = params.bottomMargin;
        hide = marginStart == 0;
        // getHeight is read here, so the view must already be laid out. An unmeasured view gives
        // 0, and it is hidden without any slide.
        marginEnd = hide ? -target.getHeight() : 0;
        // The view is made visible first, so a hidden view can be seen while it slides in.
        target.setVisibility(View.VISIBLE);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        if (interpolatedTime < 1.0f) {
            // Example: hiding a 200 px view at time 0.25 gives 0 + (int)((-200 - 0) * 0.25) = -50.
            params.bottomMargin = marginStart + (int) ((marginEnd - marginStart) * interpolatedTime);
            target.requestLayout();
        } else if (!ended) {
            ended = true;
            params.bottomMargin = marginEnd;
            target.requestLayout();
            if (hide) {
                target.setVisibility(View.GONE);
            }
        }
    }
}
