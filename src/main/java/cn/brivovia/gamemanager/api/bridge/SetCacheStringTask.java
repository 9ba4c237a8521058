/*
 * Stores a key/value pair from the page in the application's TimedCache, and nothing is reported
 * back. Both key and value must be present or the store is skipped, and errors are only logged.
 */
package cn.brivovia.gamemanager.api.bridge;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.common.cache.TimedCache;

import org.json.JSONObject;

/**
 * Stores a string from the page in the application cache.
 */
final class SetCacheStringTask implements Runnable {
    final JSONObject params;

    SetCacheStringTask(JSONObject args) {
        this.params = args;
    }

    public void run() {
        TimedCache simpleCache = BrivoViaClientApplication.getInstance().getTimedCache();
        try {
            String cacheName = null, cacheValue = null;
            long maxAge = 0;
            if (params.has("key")) {
                cacheName = params.getString("key");
            }
            if (params.has("value")) {
                cacheValue = params.getString("value");
            }
            if (params.has("maxAge")) {
                maxAge = params.getLong("maxAge");
            }
            // maxAge is divided by 1000 and truncated, so 90500 becomes 90 and 999 becomes 0. A
            // missing maxAge also passes 0.
            if (cacheName != null && cacheValue != null) {
                // 单位为秒
                simpleCache.put(cacheName, cacheValue, (int) (maxAge / 1000));
            }
        } catch (Exception e) {
            Logger.error("setCacheString failed :" + e);
        }
    }
}
