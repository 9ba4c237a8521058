package cn.brivovia.gamemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gameqq.R;
import cn.brivovia.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchMarketActivityTest extends StubServerTestBase {

    /** Starts the market link and returns the page intent it ends in. */
    private Intent open(String uri) throws Exception {
        // Builds the activity on the link, waits for it to finish and takes the next activity the
        // application started, checking that it is MainActivity with request_jump_to_page.
        final LaunchMarketActivity activity = Robolectric
                .buildActivity(LaunchMarketActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        waitFor(() -> activity.isFinishing());
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("request_jump_to_page", page.getStringExtra("request"));
        return page;
    }

    @Test
    public void marketLinksEndOnDetailSearchUpgradeOrStorePage() throws Exception {
        // A package the server knows ends on game_detail with the server's gameId, 1001.
        Intent known = open("market://details?id=cn.example.starsea");
        assertEquals("game_detail", known.getStringExtra("page_type"));
        assertEquals(1001, new JSONObject(known.getStringExtra("params")).getInt("gameId"));

        // An unknown package falls back to the forum page id with the Play store details URL for
        // that id.
        Intent unknown = open("market://details?id=com.nobody.app");
        assertEquals(PageId.PAGE_ID_FORUM.ordinal(), unknown.getIntExtra("page_id", -1));
        assertEquals("http://play.google.com/store/apps/details?id=com.nobody.app", unknown.getStringExtra("url"));

        Intent keyword = open("market://search?q=block");
        assertEquals("search", keyword.getStringExtra("page_type"));
        assertEquals("block", new JSONObject(keyword.getStringExtra("params")).getString("keyword"));
        // A keyword with a space reaches the server whole.
        Intent spaced = open("market://search?q=star%20sea");
        assertEquals("star sea", new JSONObject(spaced.getStringExtra("params")).getString("keyword"));
        assertEquals("kwds|star sea^pcount|2", server.received("/tclient.html").get(1).params.get("params"));

        // A pub: query goes straight to the store search URL without asking the server, so the
        // server's request count stays at 2.
        Intent pub = open("market://search?q=pub:Acme");
        assertEquals("http://play.google.com/store/search?q=pub:Acme", pub.getStringExtra("url"));
        assertEquals(2, server.received("/tclient.html").size()); // only the keyword lookups asked the server

        // An older installed copy that the server can upgrade goes to the my-games upgrade tab.
        PackageInfo installed = new PackageInfo();
        installed.packageName = "cn.example.starsea";
        installed.versionCode = 20;
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.packageName = installed.packageName;
        installed.applicationInfo.sourceDir = app.getFilesDir() + "/none.apk";
        // Once this copy of the known package is installed, the same details link ends on the
        // my-games page, tab 3, instead of the detail page.
        shadowOf(app.getPackageManager()).installPackage(installed);
        Intent upgrade = open("market://details?id=cn.example.starsea");
        assertEquals("mygame", upgrade.getStringExtra("page_type"));
        assertEquals(3, new JSONObject(upgrade.getStringExtra("params")).getInt("tabIndex"));
    }

    @Test
    public void failedLookupShowsTheErrorViewAndReloadRetries() throws Exception {
        // With the server stopped, the lookup fails. The error notice is shown and the activity
        // stays open instead of finishing.
        server.stop();
        final LaunchMarketActivity activity = Robolectric.buildActivity(LaunchMarketActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cn.example.starsea"))).setup().get();
        final View error = activity.findViewById(R.id.llNetWorkUnavailableNotice);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertFalse(activity.isFinishing());

        // A new server is started and its address is stored under PREF_API_HOST. Reload then
        // retries against it, and the activity finishes with the params for game 1001.
        server = new StubServer();
        app.getPreferences().edit().putString(BrivoViaClientApplication.PREF_API_HOST, server.start()).commit();
        activity.findViewById(R.id.btnReload).performClick();
        waitFor(() -> activity.isFinishing());
        assertTrue(shadowOf(app).getNextStartedActivity().getStringExtra("params").contains("1001"));
    }
}
