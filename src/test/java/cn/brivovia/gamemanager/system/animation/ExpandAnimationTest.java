/*
 * Robolectric test of ExpandAnimation, which shows or hides a view by animating its LinearLayout
 * bottom margin. A gone view with a negative margin expands to visible with a margin of 0. After
 * measure and layout give the view its 40-pixel height, a second animation collapses it to gone
 * with the margin set to minus that height.
 */
package cn.brivovia.gamemanager.system.animation;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ExpandAnimationTest {

    @Test
    public void hiddenViewSlidesInAndShownViewSlidesOutToGone() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout parent = new LinearLayout(activity);
        View view = new View(activity);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(100, 40);
        // A negative bottom margin is the hidden starting point; expanding must bring it to 0.
        lp.bottomMargin = -96;
        parent.addView(view, lp);
        view.setVisibility(View.GONE);
        activity.setContentView(parent);

        finish(new ExpandAnimation(view, 200));
        assertEquals(View.VISIBLE, view.getVisibility());
        assertEquals(0, lp.bottomMargin);

        // Measuring and laying out gives the view a real height of 40, which the collapse then
        // uses as its final margin of -40.
        parent.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
        parent.layout(0, 0, 100, 100);
        finish(new ExpandAnimation(view, 200));
        assertEquals(View.GONE, view.getVisibility());
        assertEquals(-40, lp.bottomMargin);
    }

    /**
     * Initializes with the view and parent sizes, then samples the animation at 0 and at 1000 ms.
     * The first call sets the start time and the second falls past the 200 ms duration, so the
     * final state is applied.
     */
    private static void finish(ExpandAnimation anim) {
        anim.initialize(100, 40, 100, 100);
        anim.getTransformation(0L, new Transformation());
        anim.getTransformation(1000L, new Transformation());
    }
}
