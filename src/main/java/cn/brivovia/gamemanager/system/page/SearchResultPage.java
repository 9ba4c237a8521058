package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * Web page of search results: the URL with the search query, or the search template.
 */
public class SearchResultPage extends BaseWebViewPage {

    public SearchResultPage(Context context) {
        super(context, R.layout.main_web_page);
        // single instance: a new search replaces the search page on top
        options = 1;
    }

    @Override
    protected String getTemplateUrl() {
        return Analytics.getBaseUrl(context) + "/search.html";
    }
}
