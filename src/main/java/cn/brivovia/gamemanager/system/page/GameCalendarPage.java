/*
 * A BaseWebViewPage on the main web layout that falls back to the online-game event template when
 * no URL is given.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Web page of the game calendar (online game events): the URL it is given, or the event template.
 */
public class GameCalendarPage extends BaseWebViewPage {

    public GameCalendarPage(Context context) {
        super(context, "/netgame/event.html");
    }
}
