package cn.brivovia.gamemanager.common.cache;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import cn.brivovia.gamemanager.system.ui.BitmapHolder;

class BitmapLruCache extends LruCache {

    final BitmapCache owner;

    BitmapLruCache(BitmapCache bitmapCache, int size) {
        super(size);
        owner = bitmapCache;
    }

    @Override
    protected void entryRemoved(boolean evicted, Object key, Object oldValue, Object newValue) {
        // Called on eviction, explicit remove, replacement by put and evictAll. oldValue is the
        // holder leaving the cache.
        onEvicted(evicted, (String) key, (BitmapHolder) oldValue, (BitmapHolder) newValue);
    }

    @Override
    protected int sizeOf(Object key, Object value) {
        return sizeOf((String) key, (BitmapHolder) value);
    }

    protected int sizeOf(String key, BitmapHolder bh) {
        // Size in bytes, e.g. a 100×100 ARGB_8888 bitmap is 400 row bytes × 100 = 40,000.
        return bh.getBitmap().getRowBytes() * bh.getBitmap().getHeight();
    }

    protected void onEvicted(boolean evicted, String key, BitmapHolder oldValue, BitmapHolder newValue) {
        if (owner.released) {
            // the cache is released
            Bitmap bitmap = oldValue.getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        } else if (oldValue != newValue) {
            // While the cache is live the bitmap is not recycled, since the holder may still be
            // shown elsewhere. It is only unmarked, unless it was put again under its own key.
            oldValue.setCached(false);
        }
    }
}
