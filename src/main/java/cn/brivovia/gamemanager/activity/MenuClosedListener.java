/*
 * Reacts to the side menu closing. The swipe is enabled or disabled according to
 * callShouldShowMenu for the current page's class. A SLIDING_MENU_IS_CLOSED message is sent either
 * way.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.ui.SlidingMenu.SlidingMenu;

/**
 * When the side menu closes, its swipe is enabled again only where the current page allows it.
 */
class MenuClosedListener implements SlidingMenu.OnClosedListener {
    final MainActivity activity;
    final SlidingMenu menu;

    MenuClosedListener(MainActivity activity, SlidingMenu menu) {
        this.activity = activity;
        this.menu = menu;
    }

    @Override
    public void onClosed() {
        // With no current page, the menu's enabled state is left as it was.
        if (activity.currentPage != null) {
            activity.slidingMenu.setMenuEnabled(
                    MainActivity.callShouldShowMenu(activity, activity.currentPage.getClass()));
        }
        activity.messageCenter.send(MessageType.SLIDING_MENU_IS_CLOSED, null, MessageCenter.MODE_UI);
    }
}
