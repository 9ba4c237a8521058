/*
 * Robolectric tests of how links are routed to native pages, built on BridgeTestBase's tab, app
 * and message helpers. Before each test, the UrlRuleManager singleton is cleared,
 * registerObservers is invoked as at start-up, and the test waits until the default rules answer.
 * click feeds a URL to the tab's web view client and returns the SWITCH_PAGE message it sends,
 * whose page id and URL are checked. The second test pushes new rules as a message and checks that
 * they replace the defaults.
 */
package cn.brivovia.gamemanager.system.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import cn.brivovia.gamemanager.api.bridge.BridgeTestBase;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.browser.urldirect.UrlRuleManager;
import cn.brivovia.gamemanager.system.page.PageId;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B2: links in the page web views (GamePageWebViewClient) and the URL-direct rules, default then pushed. */
@RunWith(RobolectricTestRunner.class)
public class LinkRoutingTest extends BridgeTestBase {

    @Before
    public void loadRules() throws Exception {
        // a fresh process: no rule manager yet, then the start-up phase that loads the rules
        Field instance = UrlRuleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the static instance by reflection drops any rule manager left by an earlier
        // test, so the start-up phase has to load the rules anew.
        instance.set(null, null);
        Method observers = BrivoViaClientApplication.class.getDeclaredMethod("registerObservers");
        observers.setAccessible(true);
        observers.invoke(app);
        listen(MessageType.SWITCH_PAGE);
        listen(MessageType.URL_DIRECTION_DOWNLOAD_FROM_REMOTE);
        // Rules load in the background, so the loop retries an own-site news URL up to 300 times
        // at 10 ms, about 3 seconds, until handleUrl accepts it.
        for (int i = 0; i < 300 && !UrlRuleManager.handleUrl("http://www.9game.cn/news/1.html", null); i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks a link in the tab and returns the message it sent. */
    private Message click(String url) throws Exception {
        messages.clear();
        // The client must claim each link by returning true, so the web view never loads it
        // itself.
        assertTrue(shadowOf(tab).getWebViewClient().shouldOverrideUrlLoading(tab, url));
        return awaitMessage(MessageType.SWITCH_PAGE);
    }

    private static PageId pageOf(Message m) {
        return (PageId) ((PageMessage) m.data).first;
    }

    @Test
    public void linksOpenTheirPages() throws Exception {
        tab.loadUrl("file://" + app.getWebRootPath() + "/index.html");
        assertEquals(PageId.PAGE_ID_GAME_DETAIL, pageOf(click("file:///x/game_detail.html?id=1")));
        assertEquals(PageId.PAGE_ID_SPECIAL_DOWNLOAD, pageOf(click("file:///x/game_article.html")));
        assertEquals(PageId.PAGE_ID_SPECIAL, pageOf(click("file:///x/other.html")));
        // default rules: own-site detail link opens the native detail page, other sites the forum page
        Message m = click("http://www.9game.cn/game/detail_77.html");
        assertEquals(PageId.PAGE_ID_GAME_DETAIL, pageOf(m));
        // The trailing 77 of the detail link is carried over as gameId in the local detail page
        // URL.
        assertTrue(((PageMessage) m.data).second.toString().endsWith("/game/detail.html?gameId=77"));
        assertEquals(PageId.PAGE_ID_FORUM, pageOf(click("http://other.example/game/detail_77.html")));
    }

    @Test
    public void pushedRulesReplaceTheDefaults() throws Exception {
        Bundle b = new Bundle();
        // The pushed JSON holds only a download list. Its one pattern captures the digits after
        // the host, and the doubled escaping becomes \d once both the Java and the JSON escapes
        // are removed.
        b.putString("url_direct_rule", "{\"download\":[\"^http://dl\\\\.example/(\\\\d+)$\"]}");
        app.getMessageCenter().send(MessageType.URL_DIRECTION_RULES_RECEIVED, b, 3);
        // The rules message is sent in mode 3, so it is handled on the main looper. The loop idles
        // that looper and retries until the new download rule matches.
        for (int i = 0; i < 300 && !UrlRuleManager.handleUrl("http://dl.example/5", "http://www.9game.cn/a"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        messages.clear();
        UrlRuleManager.handleUrl("http://dl.example/5", "http://www.9game.cn/a");
        assertEquals("5", awaitMessage(MessageType.URL_DIRECTION_DOWNLOAD_FROM_REMOTE).data);
        // Once the pushed rules replace the defaults, the default detail rule is gone and the
        // own-site detail link is no longer handled.
        assertFalse(UrlRuleManager.handleUrl("http://www.9game.cn/game/detail_77.html", null));
        // an https referrer is never the own site
        assertFalse(UrlRuleManager.handleUrl("http://dl.example/5", "https://www.9game.cn/a"));
    }
}
