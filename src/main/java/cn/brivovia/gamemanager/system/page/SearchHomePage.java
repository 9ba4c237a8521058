package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * The search web page (search box, hot words): the URL it is given, or the search template.
 */
public class SearchHomePage extends BaseWebViewPage {

    public SearchHomePage(Context context) {
        super(context, R.layout.main_web_page);
        // single instance: a new search replaces the search page on top
        options = 1;
    }

    @Override
    protected String getTemplateUrl() {
        return Analytics.getBaseUrl(context) + "/search.html";
    }
}
