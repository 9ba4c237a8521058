/*
 * Stores each app's wifi and gprs values with start and end times in network_monitor_apps and
 * reads them back as MonitorApp objects. Reads return the latest end_time first, saves use INSERT
 * OR REPLACE, and deletes go by package name. A failure is printed and shows up as a partial or
 * empty list, or as false.
 */
package cn.brivovia.gamemanager.system.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.system.pojo.MonitorApp;
import cn.brivovia.gamemanager.util.IoUtils;

import java.util.ArrayList;
import java.util.List;

public class NetworkMonitorTable extends BaseTable {

	public NetworkMonitorTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	public List getAllMonitorApps() {

		List appsInfo = new ArrayList();
		Cursor cursor = null;
		try {
			// The columns are named in the SELECT, so the indexes read below follow this list
			// rather than the table layout.
			cursor = getReadableDb().rawQuery("SELECT pkg_name, wifi, gprs, start_time, end_time FROM network_monitor_apps ORDER BY end_time DESC", null);
			if (cursor.moveToFirst()) {

				while (!cursor.isAfterLast()) {

					String packageName = cursor.getString(0);
					long wifi = cursor.getLong(1);
					long gprs = cursor.getLong(2);
					long startTime = cursor.getLong(3);
					long endTime = cursor.getLong(4);

					appsInfo.add(new MonitorApp(packageName, wifi, gprs, startTime, endTime));

					cursor.moveToNext();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return appsInfo;
	}

	public boolean saveMonitorApp(MonitorApp app) {

		boolean result = false;

		try {
			SQLiteDatabase db = getWritableDb();
			StringBuilder sql = IoUtils.obtainStringBuilder();
			// With INSERT OR REPLACE, a row that conflicts with an existing one on a unique
			// constraint replaces it instead of failing.
			sql.append("INSERT OR REPLACE INTO network_monitor_apps (");
			sql.append("pkg_name, wifi, gprs, start_time, end_time");
			sql.append(") VALUES (?, ?, ?, ?, ?)");
			// values are bound, not spliced into the statement
			db.execSQL(sql.toString(), new Object[] {
					app.packageName, app.wifi, app.gprs, app.startTime, app.endTime
			});
			// true only means the statement ran without an exception, not that a new row was
			// added.
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	public boolean deleteMonitorApp(String packageName) {
		boolean result = false;
		try {
			SQLiteDatabase db = getWritableDb();
			// true only when at least one row with this package name was deleted.
			result = db.delete("network_monitor_apps", "pkg_name=?", new String[] {
					packageName
			}) > 0;

		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}
