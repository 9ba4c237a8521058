/*
 * A one-column set of package names whose primary key makes every save idempotent.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

/**
 * ignored_upgrades: package names whose upgrades the user chose to ignore.
 */
public class BlacklistTable extends BaseTable {

	private static final String TABLE = "ignored_upgrades";

	public BlacklistTable(SQLiteOpenHelper helper) {
		super(helper);
	}

	public void save(String packageName) {
		ContentValues v = new ContentValues();
		v.put("pkg_name", packageName);
		// pkg_name is the primary key, so saving a package twice keeps one row and silently drops
		// the second insert.
		getWritableDb().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_IGNORE);
	}

	public void delete(String packageName) {
		getWritableDb().delete(TABLE, "pkg_name=?", new String[] { packageName });
	}

	public List<String> getAll() {
		// With a null order SQLite returns the rows in no guaranteed order.
		return queryStrings(TABLE, "pkg_name", null);
	}
}
