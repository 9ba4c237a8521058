/*
 * Robolectric tests of BrivoViaClientApplication start-up, using the application that Robolectric
 * creates from the manifest in the main process. They check the database tables, caches, network
 * listener and preloaded tab built in the main process. They rerun onCreate under the download
 * process name to check its receivers and worker thread, and send through BackProcMessenger to see
 * messages reach the main bus once the main looper idles. DeviceSpecsPoster and poll are driven
 * against a StubServer whose address is written into the API host preference.
 */
package cn.brivovia.gamemanager.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Looper;

import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * E7: the application object as Android starts it (from the manifest, in the process named as the
 * package), and in the download process.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartupTest {

    @Test
    public void mainProcessStartUpBuildsStorageSettingsAndNetworkListener() {
        BrivoViaClientApplication app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
        assertTrue(app.isMainProcess());
        assertTrue(app.startupStarted);

        Set<String> tables = new HashSet<String>();
        // Table names come from sqlite_master of the open store; the set's text is the assertion's
        // failure message, so a missing table shows which tables do exist.
        Cursor c = app.getDataManager().getReadableDb().rawQuery("SELECT name FROM sqlite_master WHERE type='table'", null);
        while (c.moveToNext()) {
            tables.add(c.getString(0));
        }
        c.close();
        assertTrue(tables.toString(), tables.contains("download_records") && tables.contains("response_cache")
                && tables.contains("my_gifts") && tables.contains("net_game_notification"));

        assertNotNull(app.getTimedCache());
        assertNotNull(app.getStatReporter());

        // A network change reported by the download process reaches the application's listener.
        BackProcMessenger.send(MessageType.NETWORK_STATE_CHANGED.ordinal(), NetworkType.UNAVAILABLE.ordinal());
        // The network type changes only after the main looper is idled, so delivery goes through
        // that looper. Sending UNAVAILABLE and then WIFI shows that each message is applied, and
        // that the test is not reading a leftover default.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkType.UNAVAILABLE, app.getNetworkType());
        BackProcMessenger.send(MessageType.NETWORK_STATE_CHANGED.ordinal(), NetworkType.WIFI.ordinal());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NetworkType.WIFI, app.getNetworkType());

        // The page tab is preloaded on the main thread.
        assertNotNull(app.browserTab);
    }

    @Test
    public void downloadProcessRegistersReceiversAndRunsItsWorker() throws Exception {
        BrivoViaClientApplication app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
        // The host part: Android starts the application again in the download process.
        ShadowApplication.setProcessName(app.getPackageName() + ":download");
        try {
            app.onCreate();
        } finally {
            // The process name is restored in finally, so the rest of the run sees the package
            // name again even if onCreate throws.
            ShadowApplication.setProcessName(app.getPackageName());
        }

        assertFalse(app.isMainProcess());
        assertNotNull(app.receiverRegistrar);
        // The worker must be alive and also a daemon thread, so a running worker cannot keep the
        // JVM from exiting.
        assertTrue(app.backgroundWorker.isAlive());
        assertTrue(app.backgroundWorker.isDaemon());
        assertNotNull(app.getDataManager());

        boolean connectivity = false;
        boolean packages = false;
        // OR-ing over every registered receiver accepts the connectivity and package-added actions
        // whether they sit in one filter or in separate ones.
        for (ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers()) {
            connectivity |= w.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION);
            packages |= w.getIntentFilter().hasAction(Intent.ACTION_PACKAGE_ADDED);
        }
        assertTrue(connectivity && packages);
    }

    @Test
    public void messagesFromTheDownloadProcessArriveOnTheMainBus() {
        BrivoViaClientApplication app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
        final List<Object> got = new ArrayList<Object>();
        app.getMessageCenter().register(MessageType.PACKAGE_UNINSTALLED, new MessageListener() {
            public void onMessage(Message msg) {
                got.add(msg.data);
            }
        });
        // The sender's side runs in the download process: the message goes as a broadcast.
        app.mainProcess = false;
        try {
            BackProcMessenger.send(MessageType.PACKAGE_UNINSTALLED.ordinal(), "com.example.game");
        } finally {
            // The flag is restored in finally, so a throwing send cannot leave the application
            // marked as outside the main process.
            app.mainProcess = true;
        }
        // Nothing has arrived before the looper runs: the broadcast path delivers later, unlike a
        // direct send on the bus.
        assertTrue(got.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList((Object) "com.example.game"), got);
    }

    @Test
    public void deviceSpecsArePostedOnceAndRetriedAfterAFailure() throws Exception {
        BrivoViaClientApplication app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
        // Start-up posted them with no server set: the post failed and the flag was cleared for a
        // later start; the first start's time was saved anyway.
        long end = System.currentTimeMillis() + 10000;
        // Start-up posts the specs on another thread; the loop waits up to ten seconds, in 20 ms
        // steps, for the init version-name preference as the sign that this work has run.
        while (app.getPreferences().getString("pref_init_version_name", null) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // The default of true means this passes only if false was actually stored after the failed
        // post.
        assertFalse(app.getPreferences().getBoolean("pref_posted_device_specs", true));
        assertTrue(app.getPreferences().getLong("pref_init_time", 0L) > 0L);

        StubServer server = new StubServer();
        try {
            app.getPreferences().edit().putString(BrivoViaClientApplication.PREF_API_HOST, server.start()).commit();
            // Two runs against the stub must produce exactly one request: the first success stores
            // the posted flag, and the second run sees that flag and sends nothing.
            new DeviceSpecsPoster(app).run();
            new DeviceSpecsPoster(app).run();
            assertTrue(app.getPreferences().getBoolean("pref_posted_device_specs", false));
            assertEquals(1, server.received("/tclient/devicespecs.html").size());
        } finally {
            server.stop();
        }
    }

    @Test
    public void pollTakesTheNextIntervalFromTheServer() throws Exception {
        BrivoViaClientApplication app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
        StubServer server = new StubServer();
        try {
            app.getPreferences().edit().putString(BrivoViaClientApplication.PREF_API_HOST, server.start()).commit();
            // Starting from an interval of 1 means any larger value in the stub's reply shows that
            // poll replaced the interval with the server's answer.
            app.pollInterval = 1;
            app.poll();
            assertFalse(server.received("/tclient/poll.html").isEmpty());
            assertTrue(app.pollInterval > 1);
        } finally {
            server.stop();
        }
    }
}
