/*
 * Robolectric test of the TimedCache held by the running application. Entries put with a lifetime
 * are read back from memory and, through a second TimedCache built over the same DataManager, from
 * the store; an entry already expired or removed reads as null in both.
 */
package cn.brivovia.gamemanager.common.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.database.DataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The response cache (app.getTimedCache()): values live until their expiry, survive in the store
 * for a fresh memory cache, and an expired one is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class TimedCacheTest {

    @Test
    public void keepsValuesUntilExpiryInMemoryAndStore() {
        BrivoViaClientApplication app = (BrivoViaClientApplication) RuntimeEnvironment.getApplication();
        TimedCache cache = app.getTimedCache();
        cache.put("fresh", "A", 3600);
        // A lifetime of -1 puts the expiry in the past, so this entry is stale from the moment it
        // is stored.
        cache.put("stale", "B", -1);
        assertEquals("A", cache.get("fresh"));
        assertNull(cache.get("stale"));

        // A new cache on the same store (as after a restart) reads the rows back.
        DataManager store = app.getDataManager();
        TimedCache restarted = new TimedCache(store, 1024);
        assertEquals("A", restarted.get("fresh"));
        assertNull(restarted.get("stale"));

        // Removing through the first cache must also delete the stored row, because a fresh cache
        // that reads only the store no longer finds it.
        cache.remove("fresh");
        assertNull(new TimedCache(store, 1024).get("fresh"));
    }
}
