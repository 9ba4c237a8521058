package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * Web page of a game channel: the URL it is given, or the channel template.
 */
public class GameChannelPage extends BaseWebViewPage {

    public GameChannelPage(Context context) {
        super(context, R.layout.main_web_page);
    }

    @Override
    protected String getTemplateUrl() {
        return Analytics.getBaseUrl(context) + "/channel/index.html";
    }
}
