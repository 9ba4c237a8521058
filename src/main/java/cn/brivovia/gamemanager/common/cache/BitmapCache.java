/*
 * Keeps BitmapHolder entries in an LruCache whose size is counted in bitmap bytes, and marks each
 * holder as cached when it is stored.
 */
package cn.brivovia.gamemanager.common.cache;

import android.support.v4.util.LruCache;

import cn.brivovia.gamemanager.system.ui.BitmapHolder;

public class BitmapCache {

    private LruCache lruCache;
    boolean released;

    public BitmapCache(int size) {
        lruCache = new BitmapLruCache(this, size);
    }

    public void put(String key, BitmapHolder bh) {
        bh.setCached(true);
        lruCache.put(key, bh);
    }

    public BitmapHolder get(String key) {
        return (BitmapHolder) lruCache.get(key);
    }

    public void remove(String key) {
        lruCache.remove(key);
    }

    public void release() {
        // This flag is set before evictAll so the removal callback recycles each evicted bitmap
        // instead of only unmarking it.
        released = true;
        lruCache.evictAll();
    }
}
