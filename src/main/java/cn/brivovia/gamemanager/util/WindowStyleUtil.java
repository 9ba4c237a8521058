/*
 * Sets the window's root view to the pages' background colour, so the pages' colour shows behind
 * them while they are laid out.
 */
package cn.brivovia.gamemanager.util;

import android.view.View;

import cn.brivovia.gameqq.R;

/**
 * The look of the app's windows: the window behind the pages takes the pages' background colour,
 * so no other colour shows while a page is being laid out.
 */
public class WindowStyleUtil {

    public static void apply(View decorView) {
        // Pass the window's decor view; the colour resource is read through that view's own
        // Resources.
        decorView.setBackgroundColor(decorView.getResources().getColor(R.color.page_bg));
    }
}
