/*
 * Gives each Robolectric test a fresh stub server and points the app's API host at it before the
 * test body runs, then stops it afterwards. Subclasses use server and app, and call waitFor to
 * poll a condition while draining the main looper, where app callbacks land.
 */
package cn.brivovia.gamemanager.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.stub.StubServer;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** The app pointed at a stub server of its own for each test, and a wait that runs the main looper. */
public abstract class StubServerTestBase {
    protected StubServer server;
    protected BrivoViaClientApplication app;

    @Before
    public void startServer() throws Exception {
        // A new server for each test, so one test's received requests and state never reach the
        // next.
        server = new StubServer();
        app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
        // server.start() yields the base URL the app stores as its API host; commit() writes
        // synchronously, so the preference is in place before any test code runs.
        app.getPreferences().edit().putString(BrivoViaClientApplication.PREF_API_HOST, server.start()).commit();
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
        // The JVM outlives each test's app: drop the start-up update check that a MainActivity set
        // 5 s ahead, so that its upgrade dialog does not come up over a later test's dialogs.
        Field field = AppExecutor.class.getDeclaredField("delayedPool");
        field.setAccessible(true);
        // The field is static, hence get(null), and it can still be null if nothing scheduled a
        // delayed task.
        ScheduledThreadPoolExecutor pool = (ScheduledThreadPoolExecutor) field.get(null);
        if (pool != null) {
            pool.shutdownNow();
            field.set(null, null);
        }
    }

    public static void waitFor(Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
