/*
 * Queues stat records in the stats table for later upload. insert stores one record and gives it
 * its row id, and queryAll reads them all back, oldest first, with their ids. deleteAll removes a
 * handled batch by those ids inside one transaction.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.system.pojo.StatRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * stats (in the separate stats database): encoded stat batches waiting for upload.
 */
public class StatStore extends BaseTable {

	private static final String TABLE = "stats";

	public StatStore(SQLiteOpenHelper helper) {
		super(helper);
	}

	public long insert(StatRecord record) {
		ContentValues v = new ContentValues();
		v.put("data", record.data);
		v.put("type", record.type);
		v.put("time", record.time);
		v.put("status", record.status);
		v.put("extra", record.extra);
		long id = getWritableDb().insert(TABLE, null, v);
		// insert returns -1 on failure, and that value then becomes the record's id.
		record.id = (int) id;
		return id;
	}

	public List<StatRecord> queryAll() {
		List<StatRecord> list = new ArrayList<StatRecord>();
		Cursor c = getReadableDb().query(TABLE, new String[] { "_id", "data", "type", "time", "status", "extra" }, null, null, null, null,
				"_id ASC");
		try {
			while (c.moveToNext()) {
				// Indexes follow the projection; data is read with getBlob, and _id comes back so
				// deleteAll can address the rows.
				list.add(new StatRecord(c.getInt(0), c.getBlob(1), c.getInt(2), c.getLong(3), c.getInt(4), c.getString(5)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Deletes the given records by id; returns how many rows went. */
	public int deleteAll(List<StatRecord> records) {
		int count = 0;
		SQLiteDatabase db = getWritableDb();
		// One transaction covers the whole batch. If any delete throws, endTransaction runs
		// without setTransactionSuccessful, and every delete of the batch is rolled back. An empty
		// list commits nothing and returns 0.
		db.beginTransaction();
		try {
			for (StatRecord record : records) {
				count += db.delete(TABLE, "_id=?", new String[] { String.valueOf(record.id) });
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}
}
