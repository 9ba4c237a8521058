/*
 * LruCache of session strings whose capacity is counted in characters of key plus value, not in
 * entries.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.support.v4.util.LruCache;

/**
 * The pages' session store (setSession/getSession): strings kept in memory, sized in chars.
 */
class SessionLruCache extends LruCache<String, String> {

    SessionLruCache(int maxSize) {
        super(maxSize);
    }

    @Override
    protected int sizeOf(String key, String value) {
        // For example, key "uid" with value "12345" costs 8; entries are evicted once the total
        // passes maxSize.
        return key.length() + value.length();
    }
}
