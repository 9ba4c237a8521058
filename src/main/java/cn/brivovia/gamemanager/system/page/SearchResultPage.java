/*
 * Adds nothing of its own. SearchHomePage's constructor gives it the same template path and the
 * same options value.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Web page of search results: the URL with the search query, or the search template; a single
 * instance, as the search page.
 */
public class SearchResultPage extends SearchHomePage {

    public SearchResultPage(Context context) {
        super(context);
    }
}
