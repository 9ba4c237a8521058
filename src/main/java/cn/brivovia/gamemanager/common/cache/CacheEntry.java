/*
 * Plain holder with public, mutable fields; TimedLruCache weighs each entry by the length of
 * value.
 */
package cn.brivovia.gamemanager.common.cache;

/**
 * A cached response string and its expiry time in seconds since the epoch.
 */
public class CacheEntry {

    public String value;
    public long expireTime;

    public CacheEntry(String value, long expireTime) {
        this.value = value;
        this.expireTime = expireTime;
    }
}
