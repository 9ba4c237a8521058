/*
 * Caches strings by key in response_cache, each with an expiry in seconds since the epoch. save
 * overwrites the entry for the same key through replace-on-conflict. get reads it back and removes
 * it from the table once it has run out.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.common.cache.CacheEntry;

/**
 * response_cache: cached strings by key with an expiry time in seconds since the epoch.
 */
public class RecentTaskTable extends BaseTable {

	private static final String TABLE = "response_cache";

	public RecentTaskTable(SQLiteOpenHelper helper) {
		super(helper);
	}

	public void save(String key, String value, long expireTime) {
		ContentValues v = new ContentValues();
		v.put("cache_key", key);
		v.put("value", value);
		v.put("expire_time", expireTime);
		getWritableDb().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete(String key) {
		getWritableDb().delete(TABLE, "cache_key=?", new String[] { key });
	}

	/** The entry, or null when there is none or it has expired (an expired entry is deleted). */
	public CacheEntry get(String key) {
		CacheEntry entry = null;
		Cursor c = getReadableDb().query(TABLE, new String[] { "value", "expire_time" }, "cache_key=?", new String[] { key }, null, null,
				null);
		try {
			if (c.moveToFirst()) {
				entry = new CacheEntry(c.getString(0), c.getLong(1));
			}
		} finally {
			c.close();
		}
		// Times are compared in seconds. An entry saved with expire_time 1000 is still returned at
		// second 1000, and is deleted and dropped at second 1001. The delete happens after the
		// cursor is closed.
		if (entry != null && entry.expireTime < System.currentTimeMillis() / 1000L) {
			delete(key);
			entry = null;
		}
		return entry;
	}

	public void clear() {
		getWritableDb().delete(TABLE, null, null);
	}
}
