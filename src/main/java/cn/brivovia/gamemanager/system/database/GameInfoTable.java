/*
 * Keeps the notices fetched from the server in the push_notices table and hands them back as
 * GameInfo objects. Each notice is addressed by msg_id. save writes a whole notice with
 * replace-on-conflict, update rewrites every column of an existing row, and updateStatus changes
 * only its status. Every read goes through query, which sorts by display_time, so lists come out
 * earliest-shown first.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.system.pojo.GameInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * push_notices: the notices fetched from the server, by msg_id, with their display status.
 */
public class GameInfoTable extends BaseTable {

	private static final String TABLE = "push_notices";

	public GameInfoTable(SQLiteOpenHelper helper) {
		super(helper);
	}

	public void save(GameInfo info) {
		// A clash on a unique constraint deletes the old row and inserts this one instead of
		// failing, so saving a fetched notice again also overwrites its stored status.
		getWritableDb().insertWithOnConflict(TABLE, null, toValues(info), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void updateStatus(int msgId, int status) {
		// Leaves the other columns as they are, unlike update, which writes all of them from info.
		ContentValues v = new ContentValues();
		v.put("status", status);
		getWritableDb().update(TABLE, v, "msg_id=?", new String[] { String.valueOf(msgId) });
	}

	public void update(GameInfo info) {
		getWritableDb().update(TABLE, toValues(info), "msg_id=?", new String[] { String.valueOf(info.msgId) });
	}

	/** The notices with this status, of one type when type is not null. */
	public List<GameInfo> getByType(int status, Integer type) {
		// A null type drops the type condition. Example: getByType(1, null) returns every notice
		// with status 1, while getByType(1, 2) returns only those of type 2.
		if (type == null) {
			return query("status=?", new String[] { String.valueOf(status) });
		}
		return query("status=? AND type=?", new String[] { String.valueOf(status), String.valueOf(type) });
	}

	public GameInfo getById(int msgId) {
		List<GameInfo> list = query("msg_id=?", new String[] { String.valueOf(msgId) });
		// Rows come back in display_time order, so when several rows share this msg_id the
		// earliest-displayed one is returned.
		return list.isEmpty() ? null : list.get(0);
	}

	private List<GameInfo> query(String where, String[] args) {
		List<GameInfo> list = new ArrayList<GameInfo>();
		Cursor c = getReadableDb().query(TABLE, null, where, args, null, null, "display_time ASC");
		try {
			while (c.moveToNext()) {
				// Columns are looked up by name, so only the argument order here has to match the
				// GameInfo constructor, not the table layout.
				list.add(new GameInfo(c.getInt(c.getColumnIndex("msg_id")), c.getInt(c.getColumnIndex("type")),
						c.getString(c.getColumnIndex("title")), c.getString(c.getColumnIndex("summary")),
						c.getLong(c.getColumnIndex("display_time")), c.getString(c.getColumnIndex("target_location")),
						c.getInt(c.getColumnIndex("status")), c.getLong(c.getColumnIndex("valid_start_time")),
						c.getLong(c.getColumnIndex("valid_end_time")), c.getString(c.getColumnIndex("show_start_time")),
						c.getString(c.getColumnIndex("show_end_time"))));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static ContentValues toValues(GameInfo info) {
		ContentValues v = new ContentValues();
		v.put("msg_id", info.msgId);
		v.put("type", info.type);
		v.put("title", info.title);
		v.put("summary", info.summary);
		v.put("display_time", info.displayTime);
		v.put("target_location", info.targetLocation);
		v.put("status", info.status);
		v.put("valid_start_time", info.validStartTime);
		v.put("valid_end_time", info.validEndTime);
		v.put("show_start_time", info.showStartTime);
		v.put("show_end_time", info.showEndTime);
		return v;
	}
}
