/*
 * Favourites keyed by game_id. save replaces the whole row of an existing id, and getAll builds a
 * CacheEntry from every row.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.system.pojo.CacheEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * favorites: the games the user marked as favourite, one row per game id.
 */
public class CacheTable extends BaseTable {

	private static final String TABLE = "favorites";

	public CacheTable(SQLiteOpenHelper helper) {
		super(helper);
	}

	/** The favourites, the latest added first. */
	public List<CacheEntry> getAll() {
		List<CacheEntry> list = new ArrayList<CacheEntry>();
		Cursor c = getReadableDb().query(TABLE, null, null, null, null, null, "rowid DESC");
		try {
			while (c.moveToNext()) {
				// Columns are read by name, so this argument list must follow CacheEntry's
				// constructor, not the table's column order.
				list.add(new CacheEntry(c.getInt(c.getColumnIndex("game_id")), c.getString(c.getColumnIndex("game_name")),
						c.getString(c.getColumnIndex("version_name")), c.getInt(c.getColumnIndex("version_code")),
						c.getString(c.getColumnIndex("source")), c.getString(c.getColumnIndex("download_url")),
						c.getString(c.getColumnIndex("icon_url")), c.getString(c.getColumnIndex("local_icon_path")),
						c.getLong(c.getColumnIndex("file_size")), c.getInt(c.getColumnIndex("state")),
						c.getString(c.getColumnIndex("category"))));
			}
		} finally {
			c.close();
		}
		return list;
	}

	public void save(CacheEntry entry) {
		ContentValues v = new ContentValues();
		v.put("game_id", entry.gameId);
		v.put("game_name", entry.gameName);
		v.put("version_name", entry.versionName);
		v.put("version_code", entry.versionCode);
		v.put("source", entry.source);
		v.put("download_url", entry.downloadUrl);
		v.put("icon_url", entry.iconUrl);
		v.put("local_icon_path", entry.localIconPath);
		v.put("file_size", entry.fileSize);
		v.put("state", entry.state);
		v.put("category", entry.category);
		// CONFLICT_REPLACE deletes any row with the same game_id before inserting, so saving again
		// overwrites every field.
		getWritableDb().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void delete(int gameId) {
		getWritableDb().delete(TABLE, "game_id=?", new String[] { String.valueOf(gameId) });
	}

	/**
	 * Counts the rows of this game id; there is at most one, because game_id is the primary key.
	 */
	public boolean contains(int gameId) {
		return DatabaseUtils.queryNumEntries(getReadableDb(), TABLE, "game_id=?", new String[] { String.valueOf(gameId) }) > 0;
	}
}
