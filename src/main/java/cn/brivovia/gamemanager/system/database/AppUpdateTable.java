/*
 * Every read goes through the private query, which sorts by _id descending, so the first element
 * of any result is the newest row. A game or a scene id can have several rows, and each method
 * states whether it touches all of them or only the newest.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.system.pojo.GameRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * game_records: booked gifts (GameRecord), looked up by game id or by the gift's scene id (the
 * "package code").
 */
public class AppUpdateTable extends BaseTable {

	private static final String TABLE = "game_records";

	public AppUpdateTable(SQLiteOpenHelper helper) {
		super(helper);
	}

	public List<GameRecord> queryAll() {
		// Every record, newest first.
		return query(null, null);
	}

	/** The latest record of the game, or null. */
	public GameRecord query(int gameId) {
		// A game may have several rows; get(0) is the newest because query sorts by _id
		// descending.
		List<GameRecord> list = query("game_id=?", new String[] { String.valueOf(gameId) });
		return list.isEmpty() ? null : list.get(0);
	}

	public long insert(GameRecord record) {
		ContentValues v = new ContentValues();
		v.put("scene_id", record.sceneId);
		v.put("game_id", record.gameId);
		v.put("name", record.name);
		v.put("body", record.body);
		v.put("icon", record.icon);
		v.put("extra", record.extra);
		v.put("subscribe_valid", record.subscribeValid);
		v.put("icon_path", record.iconPath);
		v.put("notify_time", record.notifyTime);
		v.put("type", record.type);
		// Returns the new row id, or -1 when the insert fails. The same game or scene can be
		// inserted again, because _id is the only key.
		return getWritableDb().insert(TABLE, null, v);
	}

	public int delete(int gameId) {
		// Removes every record of the game, not only the latest one.
		return getWritableDb().delete(TABLE, "game_id=?", new String[] { String.valueOf(gameId) });
	}

	/** The latest record booked for this scene id, or null. */
	public GameRecord queryByPackageCode(long sceneId) {
		List<GameRecord> list = query("scene_id=?", new String[] { String.valueOf(sceneId) });
		return list.isEmpty() ? null : list.get(0);
	}

	/** Deletes the latest record booked for this scene id. */
	public int deleteByPackageCode(long sceneId) {
		// The subquery picks the highest _id for the scene, which under AUTOINCREMENT is the
		// newest row; older rows of the same scene stay. If no row matches, MAX is NULL and
		// nothing is deleted.
		return getWritableDb().delete(TABLE, "_id=(SELECT MAX(_id) FROM " + TABLE + " WHERE scene_id=?)",
				new String[] { String.valueOf(sceneId) });
	}

	public int updateType(int gameId, int type) {
		ContentValues v = new ContentValues();
		v.put("type", type);
		// Changes type on every row of the game and returns how many rows changed.
		return getWritableDb().update(TABLE, v, "game_id=?", new String[] { String.valueOf(gameId) });
	}

	/**
	 * A null where with null args selects every row.
	 */
	private List<GameRecord> query(String where, String[] args) {
		List<GameRecord> list = new ArrayList<GameRecord>();
		// A null column list selects all columns. They are read by name through getColumnIndex, so
		// the column order in the schema does not matter here.
		Cursor c = getReadableDb().query(TABLE, null, where, args, null, null, "_id DESC");
		try {
			while (c.moveToNext()) {
				GameRecord r = new GameRecord();
				r.sceneId = c.getLong(c.getColumnIndex("scene_id"));
				r.gameId = c.getInt(c.getColumnIndex("game_id"));
				r.name = c.getString(c.getColumnIndex("name"));
				r.body = c.getString(c.getColumnIndex("body"));
				r.icon = c.getString(c.getColumnIndex("icon"));
				r.extra = c.getString(c.getColumnIndex("extra"));
				r.subscribeValid = c.getInt(c.getColumnIndex("subscribe_valid"));
				r.iconPath = c.getString(c.getColumnIndex("icon_path"));
				r.notifyTime = c.getLong(c.getColumnIndex("notify_time"));
				r.type = c.getInt(c.getColumnIndex("type"));
				list.add(r);
			}
		} finally {
			// Closed in finally, so the cursor is released even when reading a column throws.
			c.close();
		}
		return list;
	}
}
