/*
 * Exercises the page-facing bridge methods: openWindow routing and dialogs, titles, console
 * logging and touch scrolling, environment queries, and session, cache, file, clipboard and image
 * storage. Routing results come back as SWITCH_PAGE messages carrying a PageMessage. Same-tab
 * loads show as the shadow's last loaded URL, and the rest as call() return values or callbacks.
 */
package cn.brivovia.gamemanager.api.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.TextView;

import cn.brivovia.gamemanager.activity.MainActivity;
import cn.brivovia.gamemanager.base.log.Logger;

import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.browser.urldirect.UrlRuleManager;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** C4 navigation, C5 environment and C6 page storage, called by the index page's script. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgePageTest extends BridgeTestBase {

    @Test
    public void openWindowRoutesByRuleTargetAndParams() throws Exception {
        // handleUrl returning true for a known news URL is the sign that the rules are loaded; the
        // wait gives up silently after 300 rounds of 10 ms.
        for (int i = 0; i < 300 && !UrlRuleManager.handleUrl("http://www.9game.cn/news/1.html", null); i++) {
            Thread.sleep(10); // the rules load on a worker at start
        }
        listen(MessageType.SWITCH_PAGE);
        call("openWindow", "{\"url\":\"http://m.9game.cn/game/detail_123.html\"}");
        PageMessage page = (PageMessage) awaitMessage(MessageType.SWITCH_PAGE).data;
        // A detail URL with id 123 turns into the game detail page, with a local
        // detail.html?gameId=123 address as its second value.
        assertEquals(PageId.PAGE_ID_GAME_DETAIL, page.first);
        assertTrue(String.valueOf(page.second), String.valueOf(page.second).endsWith("/game/detail.html?gameId=123"));

        messages.clear();
        // An other.example URL with target browser is expected to go to the forum page.
        call("openWindow", "{\"url\":\"http://other.example/x.html\",\"target\":\"browser\"}");
        page = (PageMessage) awaitMessage(MessageType.SWITCH_PAGE).data;
        assertEquals(PageId.PAGE_ID_FORUM, page.first);

        // Target self loads in the same tab: the root-relative path is resolved under the web root
        // and the params are merged into its query, here a=1 with b=2.
        call("openWindow", "{\"url\":\"/game/list.html?a=1\",\"params\":{\"b\":\"2\"},\"target\":\"self\"}");
        String url = shadowOf(tab).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file://" + app.getWebRootPath() + "/game/list.html?"));
        assertTrue(url, url.contains("a=1") && url.contains("b=2"));
        // A local page's scripts reach the server through the bridge, not as universal file access.
        assertFalse(tab.getSettings().getAllowUniversalAccessFromFileURLs());

        messages.clear();
        call("openWindow", "{\"url\":\"/dialog.html\",\"target\":\"blank\",\"callbackId\":\"3\"}");
        // Target blank sends a map holding the calling tab as owner and the given callbackId.
        Map dialog = (Map) ((PageMessage) awaitMessage(MessageType.SWITCH_PAGE).data).second;
        assertSame(tab, dialog.get("owner"));
        assertEquals("3", dialog.get("callbackId"));

        messages.clear();
        call("showSearchDialog", "{}"); // args given to a method that takes none
        assertEquals(PageId.PAGE_ID_SEARCH_VIEW, ((PageMessage) awaitMessage(MessageType.SWITCH_PAGE).data).first);
    }

    @Test
    public void titlesReachTheirPageAndTab() throws Exception {
        listen(MessageType.WEBVIEW_EVENT_SET_TITLE);
        call("setNavTitle", "{\"value\":\"礼包\"}");
        Message msg = awaitMessage(MessageType.WEBVIEW_EVENT_SET_TITLE);
        // The title arrives as the message data, with the calling tab as sender.
        assertEquals("礼包", msg.data);
        assertSame(tab, msg.sender);

        app.setGuideFinished(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setTabTitle renames only the featured tab; the upgrade tab keeps its string resource.
        call("setTabTitle", "{\"value\":\"热门\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("热门", ((TextView) main.findViewById(R.id.rbTabFeatured)).getText().toString());
        assertEquals(app.getString(R.string.mygames_tab_upgrade), ((TextView) main.findViewById(R.id.rbMyGamesUpgrade)).getText().toString());
    }

    @Test
    public void consoleLogAndTouchScrollFollowTheirFlags() throws Exception {
        WebChromeClient console = shadowOf(tab).getWebChromeClient();
        // The flag takes effect once the main looper runs, hence idle() before each console
        // message.
        call("switchWebViewConsoleLog", "{\"flag\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        console.onConsoleMessage(new ConsoleMessage("page up", "index.js", 3, ConsoleMessage.MessageLevel.LOG));
        call("switchWebViewConsoleLog", "{\"flag\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        console.onConsoleMessage(new ConsoleMessage("page down", "index.js", 4, ConsoleMessage.MessageLevel.LOG));
        String log = ShadowLog.getLogsForTag(Logger.TAG).toString();
        // Only the message sent while the flag was on appears under Logger.TAG.
        assertTrue(log, log.contains("page up") && !log.contains("page down"));

        // One move event at (5, 40), reused for both settings.
        MotionEvent move = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 40, 0);
        call("setEnableTouchScrollForWebView", "{\"flag\":false}");
        shadowOf(Looper.getMainLooper()).idle();
        // With touch scrolling off, the tab reports the move as handled; with it on, it does not.
        assertTrue(tab.onTouchEvent(move));
        call("setEnableTouchScrollForWebView", "{\"flag\":true}");
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(tab.onTouchEvent(move));
    }

    @Test
    public void environmentAnswers() throws Exception {
        // Both server entries equal the stub server's base URL that startServer stored as the API
        // host.
        assertEquals(base, call("getConfig", "{\"key\":\"client_api_server\"}"));
        // With no args, getConfig answers the whole configuration as a JSON object.
        assertEquals(base, new JSONObject(call("getConfig", null)).getString("h5_api_server"));
        assertEquals(call("getEnv", "{\"key\":\"uuid\"}"), call("getEnv", "{\"key\":\"uuid\"}"));
        assertEquals("", call("getEnv", "{\"key\":\"no_such_key\"}"));
        // Id 0 maps to the INTERNET permission; an unknown id such as 999 is left out.
        JSONObject perms = new JSONObject(call("getPermissionDesc", "{\"ids\":[0,999]}"));
        assertEquals("android.permission.INTERNET", perms.getJSONObject("0").getString("def"));
        assertFalse(perms.has("999"));
    }

    @Test
    public void sessionCacheAndFileStorage() throws Exception {
        call("setSession", "{\"key\":\"s1\",\"value\":\"v1\"}");
        // clearCache true returns the value and removes it, so the next read gets an empty string.
        assertEquals("v1", call("getSession", "{\"key\":\"s1\",\"clearCache\":true}"));
        assertEquals("", call("getSession", "{\"key\":\"s1\"}"));
        // With a callbackId the answer comes through a callback instead, here with result true and
        // no data since the key was cleared.
        call("getSession", "{\"key\":\"s1\",\"callbackId\":\"4\"}");
        JSONObject cb = callback("4");
        assertTrue(cb.getBoolean("result"));
        assertFalse(cb.has("data"));

        call("setCache", "{\"key\":\"c1\",\"value\":\"cached\",\"maxAge\":60000}");
        // The value is not readable at once, so reads are retried for up to 200 rounds of 10 ms.
        for (int i = 0; i < 200 && "".equals(call("getCache", "{\"key\":\"c1\"}")); i++) {
            Thread.sleep(10);
        }
        assertEquals("cached", call("getCache", "{\"key\":\"c1\"}"));

        File root = new File(app.getWebRootPath());
        root.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(root, "note.txt"));
        out.write("模板".getBytes("UTF-8"));
        out.close();
        assertEquals("模板", call("readFile", "{\"path\":\"/note.txt\",\"encoding\":\"UTF-8\"}"));
        // A path that climbs out of the web root with .. answers an empty string.
        assertEquals("", call("readFile", "{\"path\":\"/../shared_prefs/x.xml\",\"encoding\":\"UTF-8\"}"));
        call("readFile", "{\"path\":\"/missing.txt\",\"encoding\":\"UTF-8\",\"callbackId\":\"5\"}");
        assertFalse(callback("5").getBoolean("result"));

        call("setClipboard", "{\"value\":\" SC3001-0001 \"}");
        // The clipboard text comes back trimmed of its surrounding spaces.
        assertEquals("SC3001-0001", call("getClipboard", null));
        call("downloadImage", "{\"url\":\"" + base + "/img/shot.png\",\"callbackId\":\"6\"}");
        String image = callback("6").getString("data");
        assertTrue(image, new File(image.substring("file://".length())).length() > 0);
    }
}
