/*
 * A single Robolectric test of SlidingMenu on a bare Activity. Attaching the menu wraps the page's
 * container and sits directly under android.R.id.content. Opening the menu with toggle shifts the
 * content 400 px to the right. A tap on the strip of content still on screen closes the menu and
 * calls OnClosedListener exactly once.
 */
package cn.brivovia.gamemanager.system.ui.SlidingMenu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SlidingMenuTest {

    @Test
    public void menuSlidesContentAsideAndATapOnTheContentClosesIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View page = new FrameLayout(activity);
        activity.setContentView(page);
        SlidingMenu menu = new SlidingMenu(activity);
        menu.setMenu(new View(activity));
        menu.attachToActivity(activity);
        // An array is used so the anonymous listener can increment a count that the test reads
        // afterwards.
        final int[] closed = { 0 };
        menu.setOnClosedListener(new SlidingMenu.OnClosedListener() {
            public void onClosed() {
                closed[0]++;
            }
        });
        // Measures and lays out the menu by hand, because no layout pass runs before toggle; the
        // menu is 500 by 800 px.
        menu.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        menu.layout(0, 0, 500, 800);
        // The page's parent is a container that the menu wraps, not the menu itself.
        assertSame(menu, page.getParent().getParent());
        assertSame(activity.findViewById(android.R.id.content), menu.getParent());

        menu.toggle();
        assertTrue(menu.isMenuShowing());
        // The content container is translated to x = 400, which leaves 100 px of it visible at the
        // right.
        assertEquals(400f, ((View) page.getParent()).getTranslationX(), 0f);

        long t = SystemClock.uptimeMillis();
        // The point x = 450 falls inside that visible 100 px strip, so a down and an up there
        // count as a tap on the content.
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 450, 300, 0));
        menu.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 450, 300, 0));
        assertFalse(menu.isMenuShowing());
        assertEquals(0f, ((View) page.getParent()).getTranslationX(), 0f);
        assertEquals(1, closed[0]);
    }
}
