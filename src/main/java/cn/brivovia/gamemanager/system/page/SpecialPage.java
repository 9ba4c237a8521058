package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * Web page of a special (a column of games): the URL it is given, or the special template.
 */
public class SpecialPage extends BaseWebViewPage {

    public SpecialPage(Context context) {
        super(context, R.layout.main_web_page);
    }

    @Override
    protected String getTemplateUrl() {
        return Analytics.getBaseUrl(context) + "/album/detail.html";
    }
}
