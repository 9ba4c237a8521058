/*
 * Robolectric test of the application's StatReporter against a StubServer. setUp starts the
 * server, clears the API host and the last-sent time, and nulls the reporter's statUrl by
 * reflection. The test counts keys with no host and waits until they land in the StatStore. It
 * then sets the host and counts again, so the next upload sends the summed stored counts, after
 * which the store empties and a sent time is saved.
 */
package cn.brivovia.gamemanager.stat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.database.StatStore;
import cn.brivovia.stub.StubServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * E5: stats counted through the app's StatReporter are stored, then uploaded to the server.
 */
@RunWith(RobolectricTestRunner.class)
public class StatReporterTest {

    private BrivoViaClientApplication app;
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
        server = new StubServer();
        server.start();
        // Clearing the last-sent time means the final assertion can pass only if this test's
        // upload wrote a new time.
        app.getPreferences().edit().remove(BrivoViaClientApplication.PREF_API_HOST).remove("pref_stat_last_sent_time").commit();
        // The reporter is one per process and keeps its URL: a test before may have built it for
        // its own server.
        java.lang.reflect.Field url = StatReporter.class.getDeclaredField("statUrl");
        url.setAccessible(true);
        // Nulling the field leaves the reporter with no URL from a previous test's server.
        url.set(app.getStatReporter(), null);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void countedKeysAreStoredAndThenUploadedSummed() throws Exception {
        StatReporter reporter = app.getStatReporter();
        StatStore store = app.getDataManager().getStatsTable();

        // No server set yet: the counts are flushed into the store and stay there.
        reporter.countKey("btn_down`zt_xx`42`");
        reporter.countKeysWithFlag(true, "btn_down", "`zt_xx", "`42`");
        assertTrue("stored", waitFor(store, true));
        assertTrue(server.received("/stat.html").isEmpty());
        long end = System.currentTimeMillis() + 20000;
        // Waits up to 20 seconds for any upload started by the first counts to finish, so the
        // second phase starts from an idle reporter.
        while (reporter.sending && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }

        // With the server set, the next wake-up sends the stored counts and empties the store.
        app.getPreferences().edit().putString(BrivoViaClientApplication.PREF_API_HOST, server.getBaseUrl()).commit();
        // Counting with the flag set triggers an upload. The loop then polls the server every 100
        // ms, for up to 20 seconds, until the new key shows up.
        reporter.countKeysWithFlag(true, "btn_open`a`1`");
        end = System.currentTimeMillis() + 20000;
        Map<String, Integer> counts = server.statCounts();
        while (counts.get("btn_open`a`1`") == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            counts = server.statCounts();
        }
        assertEquals(Integer.valueOf(2), counts.get("btn_down`zt_xx`42`"));
        assertEquals(Integer.valueOf(1), counts.get("btn_open`a`1`"));
        assertTrue("emptied", waitFor(store, false));
        assertTrue(app.getPreferences().getLong("pref_stat_last_sent_time", 0L) > 0L);
    }

    /**
     * Polls the store every 100 ms for up to 20 seconds until it holds rows (records true) or is
     * empty (records false); it returns false on timeout.
     */
    private static boolean waitFor(StatStore store, boolean records) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (store.queryAll().isEmpty() != records) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }
}
