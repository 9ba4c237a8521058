/*
 * Adds nothing to ProgressBar: both constructors pass their arguments straight through, so the
 * look comes from the style and layout attributes.
 */
package cn.brivovia.gamemanager.system.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Loading spinner: an indeterminate progress bar.
 */
public class SpinningWheel extends ProgressBar {
    public SpinningWheel(Context context) {
        super(context);
    }

    public SpinningWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
