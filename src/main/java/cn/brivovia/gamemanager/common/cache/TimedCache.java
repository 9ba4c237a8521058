/*
 * Caches string values with an expiry time in seconds. Each put goes both to a size-bounded
 * in-memory LruCache and to the DataManager store. Reads try memory first and fall back to the
 * store, copying any store hit into memory. Expiry is only checked here for memory hits.
 */
package cn.brivovia.gamemanager.common.cache;

import android.support.v4.util.LruCache;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.database.DataManager;

/**
 * Caches values until their expiry time, in memory and in the data store.
 *
 */
public class TimedCache {

    private DataManager store;
    private LruCache memoryCache;

    public TimedCache(DataManager store, int cacheSize) {
        this.store = store;
        // Any size below 102400 is replaced, so 50000 becomes 102400.
        if (cacheSize < 102400) {
            Logger.warn("Specified cache size is too small: " + cacheSize + ", use default: 102400");
            cacheSize = 102400;
        }
        memoryCache = new TimedLruCache(this, cacheSize);
    }

    public void put(String key, String value, int timeoutSecs) {
        // expiry time in seconds
        long expireTime = System.currentTimeMillis() / 1000L + timeoutSecs;
        memoryCache.put(key, new CacheEntry(value, expireTime));
        store.saveCachedResponse(key, value, expireTime);
    }

    public String get(String key) {
        String content = null;
        CacheEntry cachedEntry = (CacheEntry) memoryCache.get(key);
        // Expiry compares whole seconds. An entry put at second 1000 with a timeout of 60 gets
        // expireTime 1060, is served through second 1060, and counts as expired from 1061. An
        // expired hit returns null and deletes the store row.
        if (cachedEntry != null) {
            // in mem cache, check timeout
            if (cachedEntry.expireTime < System.currentTimeMillis() / 1000L) {
                // timeout, delete
                store.deleteCachedResponse(key);
            } else {
                content = cachedEntry.value;
            }
        } else {
            // On a memory miss the store entry is returned and cached in memory with no expiry
            // check in this method.
            CacheEntry entry = store.getCachedResponse(key);
            if (entry != null) {
                // retrieved from store
                memoryCache.put(key, entry);
                content = entry.value;
            }
        }
        return content;
    }

    public boolean remove(String key) {
        boolean rs = false;
        // A null key returns false and touches neither cache.
        if (key != null) {
            memoryCache.remove(key);
            store.getRecentTaskTable().delete(key);
            rs = true;
        }
        return rs;
    }
}
