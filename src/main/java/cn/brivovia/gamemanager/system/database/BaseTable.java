package cn.brivovia.gamemanager.system.database;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Base of the table classes: holds the shared open helper.
 */
public class BaseTable {

	protected SQLiteOpenHelper helper;

	public BaseTable(SQLiteOpenHelper helper) {
		this.helper = helper;
	}

	public SQLiteDatabase getReadableDb() {
		return helper.getReadableDatabase();
	}

	public SQLiteDatabase getWritableDb() {
		return helper.getWritableDatabase();
	}
}
