/*
 * Checks the game and follow methods a page calls over the bridge, with packages faked through the
 * shadow package manager. Package state is compared against the installed versionCode, and
 * startupApp is judged by the activities the app starts. Page events are judged by the scripts
 * recorded for each tab, and follow state by bridge answers and the follow_state_changed script.
 */
package cn.brivovia.gamemanager.api.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;

import cn.brivovia.gamemanager.activity.AssistantActivity;
import cn.brivovia.gamemanager.activity.MainActivity;

import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.monitor.ReceiverRegistrar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

/** C1 game control (with E2's assistant over a launched game) and C3 follow, called by the index page's script. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeGameTest extends BridgeTestBase {

    private void install(String pkg, int versionCode) {
        // A bare PackageInfo with only name and versionCode, registered as installed in the shadow
        // package manager.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void packageStateComparesInstalledVersion() throws Exception {
        install("com.stub.star", 3);
        // Installed versionCode 3 against a requested 5 answers state 301.
        call("getPackageState", "{\"callbackId\":\"7\",\"gameInfo\":{\"base\":{\"gameId\":1001,\"playType\":1},"
                + "\"pkg\":{\"apk\":{\"pkgName\":\"com.stub.star\",\"versionCode\":5}}}}");
        JSONObject cb = callback("7");
        assertTrue(cb.getBoolean("result"));
        assertEquals("301", cb.getJSONObject("data").getString("state"));

        // Three games in one call, answered in the order sent: an installed version equal to the
        // requested one gives 300, a package not installed gives 0, and an entry with playType -1
        // and a serverUrl gives 400.
        call("getPackagesState", "{\"callbackId\":\"8\",\"gameInfos\":[{\"gameId\":1,\"playType\":1,\"pkgName\":\"com.stub.star\",\"versionCode\":3},"
                + "{\"gameId\":2,\"playType\":1,\"pkgName\":\"com.none\",\"versionCode\":1},{\"gameId\":3,\"playType\":-1,\"serverUrl\":\"http://g\"}]}");
        JSONObject data = callback("8").getJSONObject("data");
        assertEquals("300", data.getJSONArray("gameInfos").getJSONObject(0).getString("state"));
        assertEquals("0", data.getJSONArray("gameInfos").getJSONObject(1).getString("state"));
        assertEquals("400", data.getJSONArray("gameInfos").getJSONObject(2).getString("state"));
    }

    @Test
    public void startupAppLaunchesTheGameInANewTask() throws Exception {
        install("com.stub.star", 3);
        ComponentName main = new ComponentName("com.stub.star", "com.stub.star.Main");
        // Gives the package an activity with a MAIN and LAUNCHER filter, the entry a launch of the
        // package can resolve to.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);

        app.setGuideFinished(true);
        // A set-up MainActivity, with the guide marked finished beforehand, is present when the
        // game is launched.
        Robolectric.buildActivity(MainActivity.class).setup();
        String launch = "{\"gameInfo\":{\"key\":{\"gameId\":1001,\"pkgName\":\"com.stub.star\"}}}";
        call("startupApp", launch);
        // The game itself is started at once, during the call, before any looper work runs.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(main, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // the game's assistant comes up over it, until the user closed the assistant
        shadowOf(Looper.getMainLooper()).idle();
        Intent assistant = shadowOf(app).getNextStartedActivity();
        assertEquals(AssistantActivity.class.getName(), assistant.getComponent().getClassName());
        assertEquals("1001", assistant.getStringExtra("gameId"));
        assertTrue((assistant.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Its task affinity differs from the app's package name, so with FLAG_ACTIVITY_NEW_TASK it
        // does not join the app's own task.
        assertNotEquals(app.getPackageName(), app.getPackageManager()
                .getActivityInfo(assistant.getComponent(), 0).taskAffinity);
        app.getPreferences().edit().putBoolean("pref_assistant_enabled", false).commit();
        call("startupApp", launch);
        shadowOf(Looper.getMainLooper()).idle();
        // With the assistant preference off, the second launch starts the game and nothing after
        // it, even once the looper has run.
        assertEquals(main, shadowOf(app).getNextStartedActivity().getComponent());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pageEventsReachThePage() throws Exception {
        shadowOf(tab).performSuccessfulPageLoadClientCallbacks();
        // Reloads the current URL once the shadow has run its page-load client callbacks; the test
        // then expects a webview_init script.
        tab.loadUrl(tab.getUrl());
        js("'webview_init'");
        call("setHitPageBottomThreshold", "{\"threshold\":40}");
        // With a threshold of 40, a scroll to y 10 is expected to send page_scroll_bottom.
        tab.scrollTo(0, 10);
        js("'page_scroll_bottom'");

        Bundle b = new Bundle();
        b.putInt("gameId", 1001);
        b.putString("pkgName", "com.stub.star");
        b.putString("state", "300");
        b.putString("data", "{}");
        // A package state change sent through the message center reaches the page as a
        // package_state_changed script carrying the bundle's state and gameId.
        app.getMessageCenter().send(MessageType.WEBVIEW_PKG_STATES_CHANGE, b, 3);
        String js = js("package_state_changed");
        assertTrue(js, js.contains("\"state\":\"300\"") && js.contains("\"gameId\":1001"));

        // an event one page triggers reaches every page
        BrowserTab other = new BrowserTab(app, true);
        call("triggerEvent", "{\"name\":\"login_done\",\"data\":{\"uid\":7}}");
        js("JSBridge.onEvent('login_done',{\"uid\":7})");
        assertTrue(((PageScriptShadow) Shadow.extract(other)).scripts.toString().contains("JSBridge.onEvent('login_done',{\"uid\":7})"));

        // Registers the app's receivers so the connectivity broadcast is delivered; the page then
        // gets config_changed carrying network_type.
        new ReceiverRegistrar().registerReceivers();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(js("'config_changed'").contains("network_type"));
    }

    @Test
    public void followThenUnfollow() throws Exception {
        listen(MessageType.FOLLOW_STATE_CHANGE);
        String key = "{\"gameInfo\":{\"key\":{\"gameId\":1002,\"pkgName\":\"com.stub.run\"}}}";
        call("followApp", "{\"callbackId\":\"1\",\"gameInfo\":{\"base\":{\"gameId\":1002,\"gameName\":\"Run\",\"gameIcon\":\"\"},"
                + "\"pkg\":{\"apk\":{\"pkgName\":\"com.stub.run\"}}}}");
        assertTrue(callback("1").getBoolean("result"));
        // isFollowApp answers the string true while followed and an empty string after the
        // unfollow.
        assertEquals("true", call("isFollowApp", key));
        assertTrue(js("follow_state_changed").contains("\"state\":true"));

        // substring(1) drops the key's opening brace, so callbackId can be put in front of its
        // gameInfo.
        call("unfollowApp", "{\"callbackId\":\"2\"," + key.substring(1));
        JSONObject cb = callback("2");
        assertTrue(cb.getBoolean("result"));
        assertEquals("", call("isFollowApp", key));
        // a second unfollow finds nothing to delete
        call("unfollowApp", "{\"callbackId\":\"3\"," + key.substring(1));
        assertEquals(false, callback("3").getBoolean("result"));
    }
}
