package cn.brivovia.gamemanager.system.ui;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NightModeControllerTest {

    @Test
    public void nightModeCoversTheWindowOnceAndDayModeUncoversIt() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int children = decor.getChildCount();
        NightModeController controller = new NightModeController(activity);

        controller.enableNightMode();
        controller.enableNightMode();
        assertEquals(children + 1, decor.getChildCount());
        controller.disableNightMode();
        assertEquals(children, decor.getChildCount());
    }
}
