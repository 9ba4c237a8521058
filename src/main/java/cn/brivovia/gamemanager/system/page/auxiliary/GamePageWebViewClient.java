/*
 * Intercepts every link a game-page WebView tries to follow and turns it into a page-switch
 * message, sent through the application's message center in UI mode, instead of letting the
 * WebView navigate. URLs starting with "file" are first rewritten by the URL resolver. A URL equal
 * to the view's current address is reloaded in place. Otherwise substring and scheme checks pick
 * the target page id. For http links inside a browser tab, the URL rule manager gets the first
 * chance to claim the link, and onPageStarted repeats that check on systems below API 11.
 */
package cn.brivovia.gamemanager.system.page.auxiliary;

import android.graphics.Bitmap;
import android.os.Build;
import android.webkit.WebView;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.browser.resolver.UrlResolver;
import cn.brivovia.gamemanager.system.browser.client.BrowserWebViewClient;
import cn.brivovia.gamemanager.system.browser.urldirect.UrlRuleManager;
import cn.brivovia.gamemanager.system.page.PageId;

public class GamePageWebViewClient extends BrowserWebViewClient {

    /**
     * All three are captured once from the application singleton when the client is constructed,
     * so the application must be initialized before any instance is created.
     */
    private MessageCenter messageCenter = BrivoViaClientApplication.getInstance().getMessageCenter();
    private UrlResolver urlResolver = BrivoViaClientApplication.getInstance().getUrlResolver();
    private BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // 如果是file:///协议需要解析
        if (url.startsWith("file")) {
            // The resolved value drives every later check, so a file URL that resolves to an http
            // address falls into the http branch.
            url = urlResolver.resolve(url);
        }

        // 与当前页面地址相同时直接加载
        if (url.equals(view.getUrl())) {
            view.loadUrl(url);
        }

        // 进入游戏详情页
        else if (url.contains("game_detail")) {
            messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_GAME_DETAIL, url), MessageCenter.MODE_UI);
        }

        // 进入专题分类页面
        else if (url.contains("category_detail")) {
            messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_CATEGORY_DETAIL, url), MessageCenter.MODE_UI);
        }

        // 进入专辑破解列表详情
        else if (url.contains("collection_crack")) {
            messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_KEYWORDS_DETAIL, url), MessageCenter.MODE_UI);
        }

        // http地址：未被路由规则处理时进入论坛页面
        else if (url.startsWith("http")) {
            boolean handled = false;
            // Rules are consulted only for views in a browser tab; in any other view every
            // remaining http link opens the forum page.
            if (BrowserTab.isInBrowserTab(view)) {
                if (UrlRuleManager.handleUrl(url, view.getUrl())) {
                    handled = true;
                }
            }
            if (!handled) {
                messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_FORUM, url), MessageCenter.MODE_UI);
            }
        }

        // 进入游戏专题下载列表
        else if (url.contains("game_article")) {
            messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_SPECIAL_DOWNLOAD, url), MessageCenter.MODE_UI);
        }

        // 进入首页游戏日历
        else if (url.contains("game_event")) {
            messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_GAME_CALENDAR_PAGE, url), MessageCenter.MODE_UI);
        }

        // 其他地址进入专题页面
        else {
            messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_SPECIAL, url), MessageCenter.MODE_UI);
        }

        // Returning true stops the WebView from loading the URL itself; the only load done here is
        // the explicit reload of the current address.
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // 3.0以下系统，已被路由规则处理的地址停止加载
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            boolean handled = false;
            if (BrowserTab.isInBrowserTab(view)) {
                if (UrlRuleManager.handleUrl(url, view.getUrl())) {
                    handled = true;
                }
            }
            if (handled) {
                view.stopLoading();
            }
        }

    }


}
