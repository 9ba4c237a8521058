/*
 * Sends link navigation in the app's web views through UrlRuleManager and raises webview_init
 * after each finished page load.
 */
package cn.brivovia.gamemanager.system.browser.client;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.brivovia.gamemanager.api.bridge.JsBridgeHelper;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.browser.urldirect.UrlRuleManager;

/**
 * The web view client of a BrowserTab: links that the URL-direct rules know open the native
 * pages, other links load in the tab; each loaded page gets the webview_init event.
 */
public class BrowserWebViewClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true stops the WebView from loading the link itself. Views that are not
        // BrowserTabs always get false, and the rules receive the current page's url along with
        // the link.
        return BrowserTab.isInBrowserTab(view) && UrlRuleManager.handleUrl(url, view.getUrl());
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // Only BrowserTabs get the init event, because notifyWebViewInit takes a BrowserTab.
        if (view instanceof BrowserTab) {
            JsBridgeHelper.notifyWebViewInit((BrowserTab) view);
        }
    }
}
