package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * Web page of the game calendar (online game events): the URL it is given, or the event template.
 */
public class GameCalendarPage extends BaseWebViewPage {

    public GameCalendarPage(Context context) {
        super(context, R.layout.main_web_page);
    }

    @Override
    protected String getTemplateUrl() {
        return Analytics.getBaseUrl(context) + "/netgame/event.html";
    }
}
