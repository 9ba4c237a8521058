/*
 * Replaces the routing client with a plain WebViewClient so links load inside the web view, and
 * takes the back key for the web view's own history until it has no page to go back to.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.webkit.WebViewClient;

import cn.brivovia.gameqq.R;

/**
 * In-app browser for outside web pages (forum, store pages): links load in place and the back key
 * goes back through the pages visited.
 */
public class ForumPage extends BaseWebViewPage {

    public ForumPage(Context context) {
        super(context, R.layout.main_web_page);
        webView.setWebViewClient(new WebViewClient());
    }

    @Override
    public boolean handleBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }
}
