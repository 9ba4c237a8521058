package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * app_installs: the packages that were installed from a download of this app.
 */
public class AppInstallTable extends BaseTable {

	private static final String TABLE = "app_installs";

	public AppInstallTable(SQLiteOpenHelper helper) {
		super(helper);
	}

	/** The package names, oldest first. */
	public List<String> getAll() {
		List<String> list = new ArrayList<String>();
		Cursor c = getReadableDb().query(TABLE, new String[] { "package_name" }, null, null, null, null, "_id ASC");
		try {
			while (c.moveToNext()) {
				list.add(c.getString(0));
			}
		} finally {
			c.close();
		}
		return list;
	}

	/** Returns the row id, or -1 when the package is already there. */
	public int save(String packageName, String gameId) {
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("game_id", gameId);
		return (int) getWritableDb().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public int deleteById(int id) {
		return getWritableDb().delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
	}

	public int deleteByPackage(String packageName) {
		return getWritableDb().delete(TABLE, "package_name=?", new String[] { packageName });
	}

	public boolean contains(String packageName) {
		Cursor c = getReadableDb().query(TABLE, new String[] { "_id" }, "package_name=?", new String[] { packageName }, null, null, null);
		try {
			return c.moveToFirst();
		} finally {
			c.close();
		}
	}
}
