/*
 * Adds or removes one full-window cover view on the activity's decor view.
 */
package cn.brivovia.gamemanager.system.ui;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Night mode: a dark, see-through cover over the activity's window. The cover takes no touches.
 */
public class NightModeController {
    /**
     * ARGB: black at alpha 0x99 out of 0xFF, so the content shows through.
     */
    private static final int NIGHT_COVER_COLOR = 0x99000000;

    private final Activity activity;
    private View cover;

    public NightModeController(Activity activity) {
        this.activity = activity;
    }

    public void enableNightMode() {
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // Calling enable twice adds no second cover. A cover attached anywhere else is removed
        // first.
        if (cover != null && cover.getParent() == decor) {
            return;
        }
        disableNightMode();
        cover = new View(activity);
        cover.setBackgroundColor(NIGHT_COVER_COLOR);
        // Added last to the decor, so it is drawn above all the activity's content.
        decor.addView(cover, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void disableNightMode() {
        // Safe to call when night mode is off, because cover may be null or detached.
        if (cover != null && cover.getParent() != null) {
            ((ViewGroup) cover.getParent()).removeView(cover);
        }
        cover = null;
    }
}
