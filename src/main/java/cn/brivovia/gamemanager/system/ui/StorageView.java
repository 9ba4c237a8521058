/*
 * Turns a total-and-free byte pair into the inherited bar's fill share and a "used / total" label.
 */
package cn.brivovia.gamemanager.system.ui;

import android.content.Context;
import android.text.format.Formatter;
import android.util.AttributeSet;

import java.util.List;

/**
 * Storage use of the side menu: the bar fills to the used share and reads "used / total".
 */
public class StorageView extends TextProcessBar {
    public StorageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * @param sizes total bytes, then free bytes
     */
    public void updateSize(List<Long> sizes) {
        // Null input, a list shorter than two or a non-positive total leaves the bar unchanged,
        // which also keeps the division below from dividing by zero.
        if (sizes == null || sizes.size() < 2 || sizes.get(0) <= 0) {
            return;
        }
        long total = sizes.get(0), used = total - sizes.get(1);
        // Example: total 64 GB and free 16 GB give used 48 GB and progress 75. The null percent
        // passed next keeps a percentage out of the label.
        setProgress((int) (used * 100 / total));
        setProgressText(null, Formatter.formatFileSize(getContext(), used) + " / "
                + Formatter.formatFileSize(getContext(), total));
    }
}
