/*
 * Tests the side menu controller on a bare activity. createMenu attaches the menu, and a click on
 * the settings entry is delivered as a SWITCH_PAGE message through the application's message
 * center. setMenuEnabled decides whether toggle can open the menu.
 */
package cn.brivovia.gamemanager.system.page.auxiliary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gameqq.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SideMenuControllerTest {

    @Test
    public void menuEntryAsksForItsPageAndADisabledMenuDoesNotOpen() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(new FrameLayout(activity));
        SideMenuController controller = new SideMenuController();
        controller.createMenu(activity);
        final List<Message> got = new ArrayList<Message>();
        // Collects SWITCH_PAGE messages from the application's message center so the click's
        // request can be inspected.
        BrivoViaClientApplication.getInstance().getMessageCenter().register(MessageType.SWITCH_PAGE, new MessageListener() {
            public void onMessage(Message msg) {
                got.add(msg);
            }
        });

        activity.findViewById(R.id.menuSettings).performClick();
        // Idling the main looper delivers the message before got is read. It asks for the settings
        // page with FALSE as the argument.
        shadowOf(Looper.getMainLooper()).idle();
        PageMessage page = (PageMessage) got.get(0).data;
        assertEquals(PageId.PAGE_ID_SETTINGS_PAGE, page.first);
        assertEquals(Boolean.FALSE, page.second);

        // Toggle leaves a disabled menu closed. Once the menu is enabled again, toggle opens it
        // and it reports being manually operated.
        controller.setMenuEnabled(false);
        controller.toggle();
        assertFalse(controller.isMenuShowing());
        controller.setMenuEnabled(true);
        controller.toggle();
        assertTrue(controller.isMenuShowing() && controller.isManuallyOperated());
    }
}
