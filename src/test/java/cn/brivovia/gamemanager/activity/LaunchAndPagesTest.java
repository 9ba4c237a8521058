/*
 * Robolectric tests that walk the app from its launcher entry through UserGuideActivity into
 * MainActivity, then drive MainActivity's page stack with MessageCenter messages, back and menu
 * keys, and intents sent to the running activity. Each step is followed by draining the main
 * looper, because page switches, key handling and posted view work run there and must be finished
 * before the assertions read currentPage, the container's children or a page's browser. The static
 * MainActivity.mainReady flag is shared by every activity in the JVM, so it is cleared before and
 * after each test. The app, the stub server and waitFor come from StubServerTestBase.
 */
package cn.brivovia.gamemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.page.BasePage;
import cn.brivovia.gamemanager.system.page.GameDetailPage;
import cn.brivovia.gamemanager.system.page.MainPage;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gamemanager.system.page.RecommendPage;
import cn.brivovia.gamemanager.system.page.RemotePage;
import cn.brivovia.gamemanager.system.page.SearchResultPage;
import cn.brivovia.gamemanager.system.page.SpecialPage;
import cn.brivovia.gamemanager.system.page.WebDialogPage;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.ui.TextProcessBar;
import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class LaunchAndPagesTest extends StubServerTestBase {

    @Before
    public void setUp() throws Exception {
        // A new process: no main screen yet (static, so earlier tests' activities would leave it set).
        MainActivity.mainReady = false;
        // The installed client is the server's newest, so the start-up update check shows no dialog.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
    }

    /**
     * Clears the static flag again so the next test class does not start with a main screen that
     * this test's activities marked ready.
     */
    @After
    public void tearDown() {
        MainActivity.mainReady = false;
    }

    /**
     * Runs every task queued on the paused main looper, so work queued on the main thread, such as
     * messages sent in UI mode, has finished before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sends in UI mode and then idles, so any page switch or pop the message causes is complete
     * when this returns.
     */
    private void send(MessageType type, Object data) {
        app.getMessageCenter().send(type, data, MessageCenter.MODE_UI);
        idle();
    }

    /**
     * A page's browser is taken as the first child of its webViewContainer. This fails with a cast
     * or null error for a page that has no such container or holds another view there.
     */
    private static BrowserTab web(BasePage page) {
        return (BrowserTab) ((ViewGroup) page.getRootView().findViewById(R.id.webViewContainer)).getChildAt(0);
    }

    private static boolean checked(BasePage page, int id) {
        return ((RadioButton) page.getRootView().findViewById(id)).isChecked();
    }

    /**
     * Reads a text of upgradeDialog, which these tests use for the exit confirmation as well as
     * the upgrade offer; it throws if no dialog has been created yet.
     */
    private static String dialogText(MainActivity main, int id) {
        return ((TextView) main.upgradeDialog.findViewById(id)).getText().toString();
    }

    /**
     * Delivers only the BACK key-down to onKeyDown, then idles so the pop, menu close or exit
     * dialog it triggers has happened.
     */
    private static void back(MainActivity main) {
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    /**
     * Polls until the guide has started its next activity, checks that it is MainActivity and that
     * the guide is finishing, and returns that intent so the caller can build MainActivity from it
     * as the system would.
     */
    private Intent leaveGuide(UserGuideActivity guide) throws Exception {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand the found intent out, since it cannot assign
        // a local variable.
        waitFor(() -> (next[0] = shadowOf(guide).getNextStartedActivity()) != null);
        assertEquals(MainActivity.class.getName(), next[0].getComponent().getClassName());
        assertTrue(guide.isFinishing());
        return next[0];
    }

    @Test
    public void launcherIntentPassesTheGuideToTheMainPage() throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher entry of the package is the guide, not the main screen.
        assertEquals(UserGuideActivity.class.getName(), launcher.getComponent().getClassName());
        Intent toMain = leaveGuide(Robolectric.buildActivity(UserGuideActivity.class, launcher).setup().get());
        // Collects the names of INSTALL_SHORTCUT broadcasts in the order sent, each followed by
        // ';', so the assertion checks both which two shortcuts were installed and their order.
        StringBuilder shortcuts = new StringBuilder();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                shortcuts.append(sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME)).append(';');
            }
        }
        assertEquals("爱玩;我的游戏;", shortcuts.toString());

        // Games recommended to a new user lie over the main page until they are closed.
        app.getPreferences().edit().putString("recommend_jsonarray_data",
                "[{\"gameInfo\":{\"base\":{\"gameId\":1001,\"gameName\":\"星海远征\"}}}]").commit();
        // The recommendation preference is written before MainActivity is built, so the recommend
        // page is shown on top during start-up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertFalse(main.isFinishing());
        assertTrue(MainActivity.mainReady);
        assertTrue(main.currentPage instanceof RecommendPage);
        ViewGroup container = main.findViewById(R.id.container);
        // Two children: the main page's view underneath and the recommend page over it.
        assertEquals(2, container.getChildCount());
        // BACK closes the overlay rather than showing the exit dialog, leaving MainPage as the
        // current page and the container's only child, on its featured tab.
        back(main);
        MainPage mainPage = (MainPage) main.currentPage;
        assertSame(mainPage.getRootView(), container.getChildAt(0));
        assertEquals(1, container.getChildCount());
        assertTrue(mainPage.isOnFeaturedTab());
        assertTrue(main.recommendShown);
    }

    @Test
    public void mainActivityBeforeTheGuideGoesThroughItOnce() throws Exception {
        // Built before the guide has finished, MainActivity finishes at once and starts the guide
        // instead.
        MainActivity early = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(early.isFinishing());
        Intent toGuide = shadowOf(early).getNextStartedActivity();
        assertEquals(UserGuideActivity.class.getName(), toGuide.getComponent().getClassName());

        Intent toMain = leaveGuide(Robolectric.buildActivity(UserGuideActivity.class, toGuide).setup().get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, toMain).setup().get();
        assertFalse(main.isFinishing());
        // The second MainActivity, reached through the guide, stays open and starts nothing
        // further, so the guide is passed only once.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void newGuideFolderShowsItsPagesAndTheStartButtonEntersMain() throws Exception {
        // A guide folder named with the suffix -2. After the guide has shown it, the preference
        // tiro_guide_images holds 2.
        File dir = new File(app.getFilesDir(), "html/tiro_guide_images-2");
        dir.mkdirs();
        // Five 8×8 PNGs are written, but only two count as guide pages, as the size assertion
        // below shows.
        for (String name : new String[] {"1.png", "2.png", "bg.png", "btn_start.png", "page_indicator_on.png"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class).setup().get();
        // The pages are loaded off the main thread, so the test polls until guidePages is set.
        waitFor(() -> guide.guidePages != null);
        assertEquals(View.VISIBLE, guide.userGuideFrame.getVisibility());
        assertEquals(2, guide.guidePages.size());
        // While the guide frame is visible, nothing starts until the user presses the start
        // button.
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertEquals(2, app.getPreferences().getInt("tiro_guide_images", -1));

        guide.goButton.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Marks the guide as finished so MainActivity does not redirect to it, then runs the activity
     * through create, start and resume.
     */
    private ActivityController<MainActivity> startMain() {
        app.setGuideFinished(true);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void switchPageStacksPagesAndBackPopsThemUpToTheExitDialog() throws Exception {
        MainActivity main = startMain().get();
        MainPage mainPage = (MainPage) main.currentPage;
        String specialUrl = Analytics.getBaseUrl(app) + "/album/detail.html?columnId=3";
        // SWITCH_PAGE with the special page id and a URL makes a SpecialPage current, and its
        // browser loads that URL.
        send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_SPECIAL, specialUrl));
        SpecialPage special = (SpecialPage) main.currentPage;
        assertEquals(specialUrl, shadowOf(web(special)).getLastLoadedUrl());
        // A title event aimed at the special page's browser sets that page's header title.
        app.getMessageCenter().sendMessageToView(MessageType.WEBVIEW_EVENT_SET_TITLE, "专辑", MessageCenter.MODE_UI, web(special));
        idle();
        assertEquals("专辑", ((TextView) special.getRootView().findViewById(R.id.tvHeaderBarTitle)).getText().toString());

        // A detail page with a null URL. The container still has one child afterwards, so an
        // ordinary page replaces the view instead of stacking it.
        send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_GAME_DETAIL, null));
        GameDetailPage detail = (GameDetailPage) main.currentPage;
        ViewGroup container = main.findViewById(R.id.container);
        assertEquals(1, container.getChildCount());
        BrowserTab detailWeb = web(detail);
        // BACK pops the detail page: the special page's view returns, the detail browser is
        // destroyed and the page is unregistered from download progress messages.
        back(main);
        assertSame(special, main.currentPage);
        assertSame(special.getRootView(), container.getChildAt(0));
        assertTrue(detailWeb.isDestroyed());
        assertFalse(app.getMessageCenter().isRegistered(MessageType.DOWNLOAD_EVENT_PROGRESS_UPDATE, detail));

        // A dialog page lies over the page that opened it; closing it hands its result to the opener's script.
        HashMap<String, Object> open = new HashMap<String, Object>();
        // The opening map carries the dialog URL, the browser that owns it and the callback id. A
        // POP_PAGE with a JSONObject then closes the dialog and loads
        // javascript:JSBridge.onCallback(7, …) with that object into the owner.
        open.put("url", "file:///dialog.html");
        open.put("owner", web(special));
        open.put("callbackId", "7");
        send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_WEB_DIALOG_PAGE, open));
        assertTrue(main.currentPage instanceof WebDialogPage);
        assertEquals(2, container.getChildCount());
        send(MessageType.POP_PAGE, new JSONObject().put("picked", 5));
        assertSame(special, main.currentPage);
        assertEquals(1, container.getChildCount());
        String callback = shadowOf(web(special)).getLastLoadedUrl();
        assertTrue(callback, callback.startsWith("javascript:JSBridge.onCallback(7,") && callback.contains("\"picked\":5"));

        // A POP_PAGE with null pops the special page and makes the main page current again.
        send(MessageType.POP_PAGE, null);
        assertSame(mainPage, main.currentPage);
        // MENU is handled on key-up and opens the sliding menu. The following BACK only closes the
        // menu, so the exit confirmation is not shown.
        main.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
        idle();
        assertTrue(main.slidingMenu.isMenuShowing());
        back(main);
        assertFalse(main.slidingMenu.isMenuShowing());
        // Either no dialog exists yet or the existing one is not the exit confirmation.
        assertTrue(main.upgradeDialog == null || !"退出".equals(dialogText(main, R.id.tvConfirmTitle)));
        // BACK on the main page with nothing left to pop shows the exit confirmation. Its checkbox
        // is hidden while no download record exists.
        back(main);
        assertTrue(main.upgradeDialog.isShowing());
        assertEquals("确定退出爱玩？", dialogText(main, R.id.tvConfirmContent));
        assertEquals(View.GONE, main.upgradeDialog.findViewById(R.id.cbConfirmCheckbox).getVisibility());
        assertSame(mainPage, main.currentPage);
        // The left button dismisses the confirmation and the activity keeps running.
        main.upgradeDialog.findViewById(R.id.btnConfirmLeft).performClick();
        assertFalse(main.isFinishing());

        // With a download running, the user may let it go on after the exit: the service is not stopped.
        app.getDataManager().saveDownloadRecord(new DownloadRecord(7, "com.a.game", "Game", "1.0", 3, "http://x/a.apk",
                "/sd/a.apk", null, null, null, 0L, 100L, 1, 100, 9, "rpg", 0, null, 1));
        // With a download record saved, the exit confirmation asks about the unfinished download
        // and shows the checkbox.
        back(main);
        assertEquals("您还有未完成的下载任务,确定退出?", dialogText(main, R.id.tvConfirmContent));
        CheckBox goOn = main.upgradeDialog.findViewById(R.id.cbConfirmCheckbox);
        assertEquals(View.VISIBLE, goOn.getVisibility());
        goOn.setChecked(true);
        // Started services are cleared so that the null check below sees only what the confirm
        // click starts.
        shadowOf(app).clearStartedServices();
        // Confirming with the box ticked finishes the activity and starts no service, and the
        // process is killed. The test polls for the kill because it happens after the click
        // returns.
        main.upgradeDialog.findViewById(R.id.btnConfirmRight).performClick();
        assertTrue(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        waitFor(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void detailPageShowsItsScriptsGameAndBookmarksIt() throws Exception {
        MainActivity main = startMain().get();
        String url = Analytics.getBaseUrl(app) + "/game/detail.html?gameId=1001";
        send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_GAME_DETAIL, url));
        GameDetailPage detail = (GameDetailPage) main.currentPage;
        BrowserTab tab = web(detail);
        assertEquals(url, shadowOf(tab).getLastLoadedUrl());

        JSONObject game = new JSONObject("{gameInfo:{base:{gameId:1001,gameName:'星海远征',playType:1,"
                + "gameIcon:'http://127.0.0.1/img/1001.png'},pkg:{apk:{pkgName:'com.example.starsea',versionCode:3}}}}");
        // The page script's bridge is the BrowserTab.Channel registered under BrivoViaNative.
        // invokeNativeMethod takes a JSON string with clz, method and args, just as a script call
        // would deliver it.
        BrowserTab.Channel channel = (BrowserTab.Channel) shadowOf(tab).getJavascriptInterface("BrivoViaNative");
        channel.invokeNativeMethod(new JSONObject().put("clz", "BrivoViaClient").put("method", "setPackageInfo")
                .put("args", game).toString());
        idle();
        // After setPackageInfo, the progress bar offers 下载 for this game, which the test has not
        // installed.
        assertEquals("下载", ((TextProcessBar) detail.getRootView().findViewById(R.id.pbDownloadProgress)).getText());

        CheckBox bookmark = detail.getRootView().findViewById(R.id.cbBookmark);
        bookmark.setPressed(true);
        bookmark.performClick();
        // The bookmark is stored off the main thread, so the test polls the data manager for game
        // 1001.
        waitFor(() -> app.getDataManager().hasCacheEntry(1001));

        // A game without an icon is bookmarked too.
        channel.invokeNativeMethod(new JSONObject().put("clz", "BrivoViaClient").put("method", "setPackageInfo")
                .put("args", new JSONObject("{gameInfo:{base:{gameId:1002,gameName:'方块跑酷',playType:1}}}")).toString());
        idle();
        // The second game has no gameIcon; a second click still stores the bookmark for 1002.
        bookmark.performClick();
        waitFor(() -> app.getDataManager().hasCacheEntry(1002));
    }

    @Test
    public void requestIntentsOpenPagesAndMyGamesTabs() throws Exception {
        ActivityController<MainActivity> controller = startMain();
        MainActivity main = controller.get();
        MainPage mainPage = (MainPage) main.currentPage;
        String url = Analytics.getBaseUrl(app) + "/search.html?keyword=abc";
        // newIntent reaches the running activity. request_jump_to_page with a page_id ordinal and
        // a url opens that page, and its browser loads the url.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("request", "request_jump_to_page")
                .putExtra("page_id", PageId.PAGE_ID_SEARCH_RESULT.ordinal()).putExtra("url", url));
        idle();
        assertTrue(main.currentPage instanceof SearchResultPage);
        assertEquals(url, shadowOf(web(main.currentPage)).getLastLoadedUrl());

        // Without a URL a web page loads its own template.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("request", "request_jump_to_page")
                .putExtra("page_id", PageId.PAGE_ID_GAME_CALENDAR_PAGE.ordinal()).putExtra("show_in_main", true));
        idle();
        assertEquals(Analytics.getBaseUrl(app) + "/netgame/event.html", shadowOf(web(main.currentPage)).getLastLoadedUrl());

        // request_gsf_detail needs no extras and opens a detail page whose URL ends with a fixed
        // game address.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("request", "request_gsf_detail"));
        idle();
        assertTrue(main.currentPage instanceof GameDetailPage);
        assertTrue(shadowOf(web(main.currentPage)).getLastLoadedUrl().endsWith("/cdetaillink/sipgamedetail.html?gid=504484"));

        // A notice with a web address opens it in the remote page.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("request", "notifictions_jump_to_page")
                .putExtra("notifications_type", 3).putExtra("notifications_targert_location", "http://127.0.0.1/n.html"));
        waitFor(() -> main.currentPage instanceof RemotePage);
        assertEquals("http://127.0.0.1/n.html", shadowOf(web(main.currentPage)).getLastLoadedUrl());

        // A page name with a tab index: the my-games tab, its third (upgrade) sub tab.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("request", "request_jump_to_page")
                .putExtra("page_type", "mygame").putExtra("params", "{\"tabIndex\":3}"));
        idle();
        assertSame(mainPage, main.currentPage);
        assertTrue(mainPage.isOnMyGamesTab());
        assertTrue(checked(mainPage, R.id.rbMyGamesUpgrade));

        // This request selects the download sub tab of the same MainPage.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("request", "request_jump_to_my_games_download_page"));
        idle();
        assertTrue(checked(mainPage, R.id.rbMyGamesDownload));

        // An upgrade notice: the upgrade tab, and the pages are told it came from the notice.
        controller.newIntent(new Intent(app, MainActivity.class).putExtra("request", "notifictions_jump_to_page")
                .putExtra("notifications_type", 1).putExtra("notifications_id", 42));
        idle();
        assertTrue(checked(mainPage, R.id.rbMyGamesUpgrade));
        assertEquals(42, app.getPreferences().getInt("pref_key_from_notifictions_id", 0));
    }

    @Test
    public void nightModePreferenceCoversTheWindowOnResume() {
        ActivityController<MainActivity> controller = startMain();
        // The decor view's child count is the baseline. The night preference is read on resume,
        // adding one covering view when it is on and removing it when it is off.
        ViewGroup decor = (ViewGroup) controller.get().getWindow().getDecorView();
        int children = decor.getChildCount();
        app.getPreferences().edit().putBoolean("pref_night_model", true).commit();
        controller.pause().resume();
        assertEquals(children + 1, decor.getChildCount());
        app.getPreferences().edit().putBoolean("pref_night_model", false).commit();
        controller.pause().resume();
        assertEquals(children, decor.getChildCount());
    }
}
