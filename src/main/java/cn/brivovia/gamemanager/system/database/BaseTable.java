/*
 * Subclasses ask the helper for a database on every operation instead of keeping one. queryStrings
 * serves the tables that are read as a plain list of one text column.
 */
package cn.brivovia.gamemanager.system.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the table classes: holds the shared open helper.
 */
public class BaseTable {

	protected SQLiteOpenHelper helper;

	public BaseTable(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	/**
	 * SQLiteOpenHelper opens, and if needed creates, the database on the first call, so that call
	 * may run onCreate.
	 */
	public SQLiteDatabase getReadableDb() {
		return helper.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDb() {
		return helper.getWritableDatabase();
	}

	/** One text column of every row, in the given order (null: the table's). */
	protected List<String> queryStrings(String table, String column, String orderBy) {
		List<String> list = new ArrayList<String>();
		// Only the one requested column is selected, which is why getString(0) reads it by
		// position.
		Cursor c = getReadableDb().query(table, new String[] { column }, null, null, null, null, orderBy);
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list;
	}
}
