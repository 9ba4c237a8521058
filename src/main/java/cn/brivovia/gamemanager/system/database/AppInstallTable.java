/*
 * Each operation goes through BaseTable's helper, and duplicate package names are rejected by the
 * schema's UNIQUE constraint rather than checked here.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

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
		// _id is AUTOINCREMENT, so ascending _id is insertion order.
		return queryStrings(TABLE, "package_name", "_id ASC");
	}

	/** Returns the row id, or -1 when the package is already there. */
	public int save(String packageName, String gameId) {
		ContentValues values = new ContentValues();
		values.put("package_name", packageName);
		values.put("game_id", gameId);
		// package_name is UNIQUE in the schema, so CONFLICT_IGNORE skips a duplicate and
		// insertWithOnConflict returns -1.
		return (int) getWritableDb().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
	}

	/**
	 * Returns the number of rows deleted, which is 0 when the id is unknown.
	 */
	public int deleteById(int id) {
		return getWritableDb().delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
	}

	public int deleteByPackage(String packageName) {
		return getWritableDb().delete(TABLE, "package_name=?", new String[] { packageName });
	}

	/**
	 * Counts the matching rows and reports true for one or more.
	 */
	public boolean contains(String packageName) {
		return DatabaseUtils.queryNumEntries(getReadableDb(), TABLE, "package_name=?", new String[] { packageName }) > 0;
	}
}
