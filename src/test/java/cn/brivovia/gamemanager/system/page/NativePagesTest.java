/*
 * Tests the app's native pages inside a running MainActivity. startMain marks the guide finished
 * and sets up the activity. Each test then seeds data through the app's managers, tables or
 * preferences and opens a page with SWITCH_PAGE or SWITCH_INDEX sent in UI mode. After that it
 * drives the page's views and adapters. send idles the main looper after each message, so the
 * delivery and any page switch it causes have run before the test reads state. current reads the
 * page that switch produced. Work finished off the main thread is awaited with the base class's
 * waitFor.
 */
package cn.brivovia.gamemanager.system.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.brivovia.gamemanager.activity.MainActivity;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.message.IndexSwitchMessage;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.database.GiftTable;
import cn.brivovia.gamemanager.system.monitor.GameRecordManager;
import cn.brivovia.gamemanager.system.monitor.FollowManager;
import cn.brivovia.gamemanager.system.pojo.CacheEntry;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InterestedGame;
import cn.brivovia.gamemanager.system.pojo.MonitorApp;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;
import cn.brivovia.gamemanager.system.service.DownloadTestBase;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The native pages opened the way the app opens them (SWITCH_PAGE / SWITCH_INDEX in a running
 * MainActivity), on data put in the tables and preferences through the app's own calls.
 */
@RunWith(RobolectricTestRunner.class)
public class NativePagesTest extends DownloadTestBase {

    /**
     * The activity under test; current reads the currentPage field from this instance.
     */
    private MainActivity main;

    @Before
    public void startMain() {
        // Set before the activity is built, so the value is in place when setup runs the
        // activity's creation.
        app.setGuideFinished(true);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Runs every pending task on the main looper, so posted UI work and message deliveries finish
     * before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void send(MessageType type, Object data) {
        app.getMessageCenter().send(type, data, MessageCenter.MODE_UI);
        idle();
    }

    private BasePage open(PageId id, Object arg) throws Exception {
        send(MessageType.SWITCH_PAGE, new PageMessage(id, arg));
        return current();
    }

    /**
     * Reflection is used because currentPage is private to MainActivity. Renaming that field
     * breaks every test that opens a page.
     */
    private BasePage current() throws Exception {
        Field field = MainActivity.class.getDeclaredField("currentPage");
        field.setAccessible(true);
        return (BasePage) field.get(main);
    }

    /**
     * Binds a fresh row by calling the adapter directly with no convert view, so rows can be
     * checked without the ListView laying them out.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Every gift belongs to game 1001 and cn.example.starsea and is unexpired; only id, pickupType
     * and code vary. The table counts at the end show where they land: pickupType 1 with a JSON
     * code goes to the picked list, 0 with null goes to pending.
     */
    private static MyGiftInfo gift(long id, int pickupType, String code) {
        MyGiftInfo gift = new MyGiftInfo();
        gift.giftId = id;
        gift.gameId = 1001;
        gift.packageName = "cn.example.starsea";
        gift.title = "礼包" + id;
        gift.pickupType = pickupType;
        gift.giftCode = code;
        gift.expiredFlag = 0;
        return gift;
    }

    @Test
    public void giftListEditSelectAllAndDeleteTouchOnlyPickedGifts() throws Exception {
        GameRecordManager records = GameRecordManager.getInstance();
        records.addGift(gift(3001, 1, "{\"property\":\"激活码\",\"code\":\"SC3001-0001\"}"));
        records.addGift(gift(3003, 1, "{\"property\":\"激活码\",\"code\":\"SC3003-0001\"}"));
        records.addGift(gift(3002, 0, null));
        // lists[0] is the picked list. It holds the two type-1 gifts, 3003 in row 0 ahead of 3001.
        // The code shows as the JSON's property and code joined by ": ", and the picked tab shows
        // a count of 2.
        MyGiftPage page = (MyGiftPage) open(PageId.PAGE_ID_MY_GIFT, Boolean.TRUE);
        final BaseGiftPage picked = page.lists[0];
        waitFor(() -> picked.listView.getAdapter() != null && picked.listView.getAdapter().getCount() == 2);
        assertEquals("激活码: SC3003-0001", text(row(picked.listView, 0), R.id.tvGiftCode));
        assertEquals("已领取(2)", ((RadioButton) page.findView(R.id.rbGiftPicked)).getText().toString());

        // A long press on position 1 starts edit mode with that row selected. The delete button
        // then counts 1 and the pending tab is disabled; select-all raises the count to 2.
        picked.onItemLongClick(picked.listView, null, 1, 1);
        idle();
        Button delete = (Button) picked.findView(R.id.btnDeleteGifts);
        assertEquals("删除礼包(1)", delete.getText().toString());
        assertFalse(page.findView(R.id.rbGiftPending).isEnabled());
        picked.findView(R.id.btnSelectAll).performClick();
        assertEquals("删除礼包(2)", delete.getText().toString());
        // Confirming deletes only the selected picked gifts. The table keeps the one pending gift
        // and the list empties and shows its empty view. Choice mode returns to none, a toast
        // reports success and the pending tab is enabled again.
        delete.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmRight).performClick();
        idle();

        GiftTable table = app.getDataManager().getMyGiftTable();
        assertTrue(table.getPickedGifts().isEmpty());
        assertEquals(1, table.getPendingGifts().size());
        assertEquals(0, picked.listView.getAdapter().getCount());
        assertEquals(View.VISIBLE, picked.emptyView.getVisibility());
        assertEquals(ListView.CHOICE_MODE_NONE, picked.listView.getChoiceMode());
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
        assertTrue(page.findView(R.id.rbGiftPending).isEnabled());
    }

    @Test
    public void favoritesListFollowsFavoriteAddAndRemove() throws Exception {
        // One cache entry for game 1001 gives the favourites list its single starting row.
        app.getDataManager().saveCacheEntry(new CacheEntry(1001, "星海远征", "2.1", 21, "", "", "", null, 2048, 0, "角色扮演"));
        BasePage page = open(PageId.PAGE_ID_FAVORITE, null);
        final ListView list = (ListView) page.findView(R.id.lvNativeList);
        waitFor(() -> list.getAdapter().getCount() == 1);

        // The entry is saved before FAVORITE_ADD is sent, and the page puts it in row 0 ahead of
        // 1001. FAVORITE_REMOVE carries only the game id.
        CacheEntry added = new CacheEntry(1002, "方块跑酷", "1.3", 13, "", "", "", null, 1024, 0, "休闲");
        app.getDataManager().saveCacheEntry(added);
        send(MessageType.FAVORITE_ADD, added);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("方块跑酷", text(row(list, 0), R.id.tvItemTitle));
        send(MessageType.FAVORITE_REMOVE, 1001);
        assertEquals(1, list.getAdapter().getCount());

        // The last row's action button deletes its cache entry, empties the list and shows the
        // empty-list notice.
        row(list, 0).findViewById(R.id.btnItemAction).performClick();
        idle();
        assertFalse(app.getDataManager().hasCacheEntry(1002));
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, page.findView(R.id.tvEmptyListNotice).getVisibility());
    }

    @Test
    public void upgradeTabListsServerUpgradesAndIgnoresUnignoresAndUpgrades() throws Exception {
        String pkg = "cn.example.starsea";
        // A version 1 install of cn.example.starsea, loaded into the installed-game manager, is
        // what the upgrade list finds a newer version 2.1 for.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = 1;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = "/nonexistent/starsea.apk";
        shadowOf(app.getPackageManager()).installPackage(info);
        app.getInstalledGameManager().load();

        // SWITCH_INDEX to the mygame index with 2 opens the upgrade tab. Group 0 holds games with
        // an upgrade; after an ignore, group 1 holds the ignored game.
        send(MessageType.SWITCH_INDEX, new IndexSwitchMessage(null, "mygame", Integer.valueOf(2)));
        ExpandableListView list = (ExpandableListView) main.findViewById(R.id.lvUpgradeList);
        waitFor(() -> list.getExpandableListAdapter() != null && list.getExpandableListAdapter().getChildrenCount(0) == 1);
        final UpgradeListAdapter adapter = (UpgradeListAdapter) list.getExpandableListAdapter();
        // The upgradable package is also written to pref_upgradable_apps.
        assertTrue(app.getPreferences().getString("pref_upgradable_apps", "").contains(pkg));
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnUpgradeAll).getVisibility());
        View child = adapter.getChildView(0, 0, false, null, list);
        assertEquals("V2.1", text(child, R.id.tvNewVersion));
        assertEquals("新增跨服战场", text(child, R.id.tvUpgradeDesc));
        // A description the user opened stays open when the row is bound again.
        adapter.owner.onChildClick(list, child, 0, 0, 0);
        assertEquals(View.VISIBLE, adapter.getChildView(0, 0, false, child, list).findViewById(R.id.llUpgradeDesc).getVisibility());

        // Ignoring adds the package to the ignored packages and moves it from group 0 to group 1.
        // There its button reads the unignore label, and clicking it moves the package back.
        child.findViewById(R.id.btnIgnoreUpgrade).performClick();
        assertTrue(app.getDataManager().getIgnoredPackages().contains(pkg));
        assertEquals(0, adapter.getChildrenCount(0));
        Button unignore = (Button) adapter.getChildView(1, 0, false, null, list).findViewById(R.id.btnUpgrade);
        assertEquals("取消忽略", unignore.getText().toString());
        unignore.performClick();
        assertFalse(app.getDataManager().getIgnoredPackages().contains(pkg));
        assertEquals(1, adapter.getChildrenCount(0));

        // This view is passed as the convert view in the waits below, so each check rebinds the
        // same row.
        final View upgradeRow = adapter.getChildView(0, 0, false, null, list);
        upgradeRow.findViewById(R.id.btnUpgrade).performClick();
        // Starting the upgrade creates an APK record for game 1001. Once the row is rebound, its
        // button shows the in-progress label and the ignore button is disabled.
        waitFor(() -> apkRecord(1001, pkg) != null);
        // The row is rebound from the record the download announced (DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK).
        waitFor(() -> "更新中".equals(((Button) adapter.getChildView(0, 0, false, upgradeRow, list)
                .findViewById(R.id.btnUpgrade)).getText().toString()));
        assertFalse(upgradeRow.findViewById(R.id.btnIgnoreUpgrade).isEnabled());

        // Deleting the download (DELETE_DOWNLOAD_RECORD_COMPLETE carries the count left) makes the row idle again.
        DownloadLauncher.deleteDownloadRecord(apkRecord(1001, pkg), false);
        // After the record is deleted the button shows the upgrade label again. Upgrade-all then
        // creates a new record for the same game.
        waitFor(() -> "升级".equals(((Button) adapter.getChildView(0, 0, false, upgradeRow, list)
                .findViewById(R.id.btnUpgrade)).getText().toString()));
        main.findViewById(R.id.btnUpgradeAll).performClick();
        waitFor(() -> apkRecord(1001, pkg) != null);
    }

    @Test
    public void settingsWriteThePreferencesTheirReadersUse() throws Exception {
        // The defaults: auto-delete of packages is checked and the 1-hour notification interval is
        // selected.
        BasePage page = open(PageId.PAGE_ID_SETTINGS_PAGE, null);
        CheckBox autoDelete = (CheckBox) page.findView(R.id.cbAutoDeletePkg);
        assertTrue(autoDelete.isChecked());
        assertTrue(((RadioButton) page.findView(R.id.rbNotifications1h)).isChecked());

        // Each click writes its preference at once. Night mode is stored true, auto_delete_pkg
        // false and notifications false. The 3-hour choice is stored as 3 × 3,600,000 = 10,800,000
        // ms in setting_notifications_time.
        page.findView(R.id.cbNightMode).performClick();
        autoDelete.performClick();
        page.findView(R.id.cbReceiveNotifications).performClick();
        page.findView(R.id.rbNotifications3h).performClick();
        assertTrue(app.getPreferences().getBoolean("pref_night_model", false));
        assertFalse(app.getPreferences().getBoolean("auto_delete_pkg", true));
        assertFalse(app.getPreferences().getBoolean("pref_receive_notifications", true));
        assertEquals(3 * 3600000L, app.getPreferences().getLong("setting_notifications_time", 0));

        // A second opening builds the page from the stored preferences, so the changed choices
        // show as checked.
        BasePage again = open(PageId.PAGE_ID_SETTINGS_PAGE, null);
        assertTrue(((CheckBox) again.findView(R.id.cbNightMode)).isChecked());
        assertTrue(((RadioButton) again.findView(R.id.rbNotifications3h)).isChecked());
    }

    /**
     * Creates dir if needed and writes a three-byte file into it; the page only has to list and
     * delete the file.
     */
    private static File apk(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[] {1, 2, 3});
        }
        return file;
    }

    @Test
    public void packageListGroupsApkFilesInstallsAndDeletesTheSelected() throws Exception {
        // Two APKs go in the app's APK directory and one in the external Download directory. The
        // page shows six rows: files at 1, 3 and 5, each under a letter header, Alpha.apk first
        // and Zeta.apk last.
        File alpha = apk(AppHelper.getApksDir(app), "Alpha.apk");
        File beta = apk(AppHelper.getApksDir(app), "beta.apk");
        File zeta = apk(new File(Environment.getExternalStorageDirectory(), "Download"), "Zeta.apk");
        final MorePkgsPage page = (MorePkgsPage) open(PageId.PAGE_ID_MORE_PKGS, null);
        waitFor(() -> page.listView.getAdapter() != null);
        AppSelectAdapter adapter = (AppSelectAdapter) page.listView.getAdapter();
        assertEquals(6, adapter.getCount());
        assertEquals("A", text(row(page.listView, 0), R.id.indexTv));
        assertEquals("Alpha.apk", text(row(page.listView, 1), R.id.tvAppName));
        assertEquals("Zeta.apk", text(row(page.listView, 5), R.id.tvAppName));

        // The button on beta.apk's row starts the system installer with the package-archive MIME
        // type and the file's path as its data.
        row(page.listView, 3).findViewById(R.id.btnItemButton).performClick();
        idle();
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(beta.getAbsolutePath(), install.getData().getPath());

        // A long press on Alpha's row starts edit mode with it selected. Deleting removes the file
        // and its row along with its header, so 6 rows become 4, and edit mode ends.
        adapter.onItemLongClick(page.listView, row(page.listView, 1), 1, 1);
        assertTrue(adapter.isEditMode());
        Button delete = (Button) page.findView(R.id.btnDeletePkgs);
        assertEquals(View.VISIBLE, delete.getVisibility());
        delete.performClick();
        assertFalse(alpha.exists());
        assertEquals(4, adapter.getCount());
        assertFalse(adapter.isEditMode());

        // In a second edit session, select-all flips the button to its deselect-all label.
        // Deleting then removes the files in both directories, leaving no rows and a visible empty
        // notice.
        adapter.onItemLongClick(page.listView, row(page.listView, 1), 1, 1);
        page.findView(R.id.btnSelectAll).performClick();
        assertEquals("全不选", ((Button) page.findView(R.id.btnSelectAll)).getText().toString());
        delete.performClick();
        assertFalse(beta.exists() || zeta.exists());
        assertEquals(0, adapter.getCount());
        assertNotNull(page.findView(R.id.tvEmptyListNotice));
        assertEquals(View.VISIBLE, page.findView(R.id.tvEmptyListNotice).getVisibility());
    }

    @Test
    public void downloadedPackagesShowInSpaceDataPacketAndStylePagesAndAreDeleted() throws Exception {
        String pkg = "cn.example.starsea";
        // The recommend page reads its games from recommend_jsonarray_data. Its download button
        // sends RECOMMEND_PAGE_IS_CLOSE, clears that preference and starts the download of game
        // 1001.
        JSONArray recommended = new JSONArray().put(downloadInfo("1001"));
        app.getPreferences().edit().putString("recommend_jsonarray_data", recommended.toString()).commit();
        RecommendPage recommend = (RecommendPage) open(PageId.PAGE_ID_RECOMMEND, null);
        assertEquals(1, recommend.games.size());
        recommend.findView(R.id.btnRecommendDownload).performClick();
        idle();
        assertNotNull(event(MessageType.RECOMMEND_PAGE_IS_CLOSE));
        assertEquals("", app.getPreferences().getString("recommend_jsonarray_data", ""));
        // Both the APK record and the separate data-package record of the game must reach status 3
        // before the pages listing them are opened.
        final DownloadRecord apk = waitForStatus(1001, pkg, 3);
        waitFor(() -> app.getDataManager().getDataPackageDownloadRecord(1001, pkg) != null
                && app.getDataManager().getDataPackageDownloadRecord(1001, pkg).status == 3);
        DownloadRecord data = app.getDataManager().getDataPackageDownloadRecord(1001, pkg);

        // The style page groups the game by category: one row whose title gives the category and a
        // count of 1.
        BasePage style = open(PageId.PAGE_ID_MYGAME_STYLE_PAGE, null);
        final ListView styleList = (ListView) style.findView(R.id.lvNativeList);
        waitFor(() -> styleList.getAdapter().getCount() == 1);
        assertEquals("角色扮演 (1款)", text(row(styleList, 0), R.id.tvItemTitle));

        // The space manager lists the download. Its data-packets button switches to another page,
        // which is read through current because nothing returns it.
        BasePage space = open(PageId.PAGE_ID_SPACE_MANAGER, null);
        final ListView spaceList = (ListView) space.findView(R.id.lvNativeList);
        waitFor(() -> spaceList.getAdapter().getCount() == 1);
        space.findView(R.id.btnOpenDataPackets).performClick();
        idle();
        BasePage packets = current();
        final ListView packetList = (ListView) packets.findView(R.id.lvNativeList);
        waitFor(() -> packetList.getAdapter().getCount() == 1);
        // Deleting the packet removes its file and record but leaves the APK file in place.
        row(packetList, 0).findViewById(R.id.btnItemAction).performClick();
        assertFalse(new File(data.targetPath).exists());
        assertNull(app.getDataManager().getDataPackageDownloadRecord(1001, pkg));
        assertTrue(new File(apk.targetPath).exists());
    }

    @Test
    public void followedTrafficSlideShowAboutAndFeedbackPagesShowAndChangeTheirData() throws Exception {
        // The game is followed through FollowManager. The row's action button unfollows it and
        // sends FOLLOW_STATE_CHANGE.
        InterestedGame followed = new InterestedGame();
        followed.gameId = 1002;
        followed.gameName = "方块跑酷";
        followed.pkgName = "cn.example.blockrun";
        FollowManager.getInstance().addInterestedGame(followed);
        BasePage interested = open(PageId.PAGE_ID_MY_INSTERESTED_GAME, Boolean.TRUE);
        final ListView followedList = (ListView) interested.findView(R.id.lvNativeList);
        waitFor(() -> followedList.getAdapter().getCount() == 1);
        row(followedList, 0).findViewById(R.id.btnItemAction).performClick();
        idle();
        assertFalse(FollowManager.getInstance().isFollowed(1002));
        assertNotNull(event(MessageType.FOLLOW_STATE_CHANGE));

        // A saved MonitorApp shows on the network monitor page titled by its package name. Its
        // action button removes it from the stored list.
        app.getDataManager().saveNetworkMonitorApp(new MonitorApp("cn.example.blockrun", 2048, 1024, 0, 1));
        BasePage monitor = open(PageId.PAGE_ID_NETWORK_MONITOR, null);
        final ListView monitorList = (ListView) monitor.findView(R.id.lvNativeList);
        waitFor(() -> monitorList.getAdapter().getCount() == 1);
        assertEquals("cn.example.blockrun", text(row(monitorList, 0), R.id.tvItemTitle));
        row(monitorList, 0).findViewById(R.id.btnItemAction).performClick();
        assertTrue(app.getDataManager().getNetworkMonitorApps().isEmpty());

        // The images mix a plain URL string and an object with a url field, and index 1 chooses
        // the starting page. Only that page's image is fetched from the stub server, once.
        JSONObject slides = new JSONObject().put("index", 1).put("images",
                new JSONArray().put(server.getBaseUrl() + "/img/game_1001.png").put(new JSONObject().put("url", server.getBaseUrl() + "/img/game_1002.png")));
        ViewPager show = (ViewPager) open(PageId.PAGE_ID_SLIDE_SHOW, slides).findView(R.id.vpSlideShow);
        assertEquals(2, show.getAdapter().getCount());
        assertEquals(1, show.getCurrentItem());
        waitFor(() -> server.received("/img/game_1002.png").size() == 1);

        // The update check and the feedback submit each send a request to the stub server. The
        // feedback text goes out as the info parameter.
        BasePage about = open(PageId.PAGE_ID_ABOUT, null);
        about.findView(R.id.btnCheckUpdate).performClick();
        waitFor(() -> !server.received("/tclient/checkupdate.html").isEmpty());

        BasePage feedback = open(PageId.PAGE_ID_FEEDBACK, null);
        ((TextView) feedback.findView(R.id.etFeedback)).setText("希望增加夜间模式");
        feedback.findView(R.id.btnFeedbackSubmit).performClick();
        waitFor(() -> !server.received("/tclient/report.html").isEmpty());
        assertEquals("希望增加夜间模式", server.received("/tclient/report.html").get(0).params.get("info"));
    }
}
