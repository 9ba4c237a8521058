/*
 * Capacity counts characters of cached text, not entries.
 */
package cn.brivovia.gamemanager.common.cache;

import android.support.v4.util.LruCache;

/**
 * The memory part of a TimedCache: entries are sized by the length of their text.
 */
class TimedLruCache extends LruCache {

    TimedLruCache(TimedCache owner, int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        CacheEntry entry = (CacheEntry) value;
        // Null or empty text still counts as 1, so every entry takes room; e.g. "abc" weighs 3 of
        // maxSize.
        return entry.value == null ? 1 : Math.max(1, entry.value.length());
    }
}
