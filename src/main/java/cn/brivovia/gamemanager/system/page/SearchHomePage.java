/*
 * Gives BaseWebViewPage the search template and sets options. SearchResultPage inherits both by
 * calling this constructor.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * The search web page (search box, hot words): the URL it is given, or the search template.
 */
public class SearchHomePage extends BaseWebViewPage {

    public SearchHomePage(Context context) {
        super(context, "/search.html");
        // single instance: a new search replaces the search page on top
        options = 1;
    }
}
