/*
 * onCreate creates every table of the main file. Each statement uses IF NOT EXISTS, so running it
 * again only adds the tables that are missing, and onUpgrade reuses it that way. getStatHelper
 * builds a separate helper for stat.db on its first call.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The main database with every table DataManager hands out, plus a second database for stats.
 * my_gifts, network_monitor_apps and net_game_notification are read by column position: keep their
 * column order.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * The database file name; SQLiteOpenHelper keeps the file in the app's databases directory.
	 */
	static final String DB_NAME = "gamemanager.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file; raising it makes
	 * onUpgrade run on the next open.
	 */
	static final int DB_VERSION = 1;

	/**
	 * Kept only to build the stats helper later.
	 */
	private final Context context;
	/**
	 * Null until getStatHelper is first called.
	 */
	private SQLiteOpenHelper statHelper;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// download_records keeps one row per download with its progress, paths and status.
		db.execSQL("CREATE TABLE IF NOT EXISTS download_records (_id INTEGER PRIMARY KEY AUTOINCREMENT, game_id INTEGER, pkg_name TEXT,"
				+ " game_name TEXT, version_name TEXT, version_code INTEGER, download_url TEXT, target_path TEXT, icon_url TEXT,"
				+ " icon_path TEXT, extra_data TEXT, downloaded_bytes INTEGER, total_bytes INTEGER, status INTEGER,"
				+ " secondary_status INTEGER, min_sdk_version INTEGER, category TEXT, download_type INTEGER, extract_path TEXT,"
				+ " pkg_id INTEGER)");
		// The UNIQUE package_name is what lets AppInstallTable.save ignore duplicates.
		db.execSQL("CREATE TABLE IF NOT EXISTS app_installs (_id INTEGER PRIMARY KEY AUTOINCREMENT, package_name TEXT UNIQUE, game_id TEXT)");
		// game_id as INTEGER PRIMARY KEY gives one row per game, which CacheTable's
		// CONFLICT_REPLACE relies on.
		db.execSQL("CREATE TABLE IF NOT EXISTS favorites (game_id INTEGER PRIMARY KEY, game_name TEXT, version_name TEXT,"
				+ " version_code INTEGER, source TEXT, download_url TEXT, icon_url TEXT, local_icon_path TEXT, file_size INTEGER,"
				+ " state INTEGER, category TEXT)");
		// cache_key is the primary key, so there is one cached value per key.
		db.execSQL("CREATE TABLE IF NOT EXISTS response_cache (cache_key TEXT PRIMARY KEY, value TEXT, expire_time INTEGER)");
		// The single primary-key column makes BlacklistTable.save keep one row per package.
		db.execSQL("CREATE TABLE IF NOT EXISTS ignored_upgrades (pkg_name TEXT PRIMARY KEY)");
		db.execSQL("CREATE TABLE IF NOT EXISTS push_notices (msg_id INTEGER PRIMARY KEY, type INTEGER, title TEXT, summary TEXT,"
				+ " display_time INTEGER, target_location TEXT, status INTEGER, valid_start_time INTEGER, valid_end_time INTEGER,"
				+ " show_start_time TEXT, show_end_time TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS network_monitor_apps (pkg_name TEXT PRIMARY KEY, wifi INTEGER, gprs INTEGER,"
				+ " start_time INTEGER, end_time INTEGER)");
		// download_tasks is keyed by url, so one url has one task row.
		db.execSQL("CREATE TABLE IF NOT EXISTS download_tasks (url TEXT PRIMARY KEY, target_path TEXT, downloaded_bytes INTEGER,"
				+ " total_bytes INTEGER, status INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS my_gifts (_id INTEGER PRIMARY KEY AUTOINCREMENT, gift_id INTEGER, game_id INTEGER,"
				+ " package_name TEXT, gift_code TEXT, pickup_type INTEGER, is_transfer INTEGER, is_multi INTEGER, title TEXT,"
				+ " summary TEXT, icon_url TEXT, icon_dest_path TEXT, expired INTEGER, valid_time_begin INTEGER,"
				+ " valid_time_end INTEGER)");
		// Only _id is a key, so a game or scene can have many rows; AppUpdateTable picks the
		// newest by the highest _id.
		db.execSQL("CREATE TABLE IF NOT EXISTS game_records (_id INTEGER PRIMARY KEY AUTOINCREMENT, scene_id INTEGER, game_id INTEGER,"
				+ " name TEXT, body TEXT, icon TEXT, extra TEXT, subscribe_valid INTEGER, icon_path TEXT, notify_time INTEGER,"
				+ " type INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS interested_games (game_id INTEGER PRIMARY KEY, game_name TEXT, pkg_name TEXT,"
				+ " icon_url TEXT, summary TEXT)");
		db.execSQL("CREATE TABLE IF NOT EXISTS net_game_notification (_id INTEGER PRIMARY KEY AUTOINCREMENT, game_id INTEGER,"
				+ " target_id INTEGER, alarm_type INTEGER, title TEXT, content TEXT, get_gift_time INTEGER, url TEXT, status INTEGER,"
				+ " valid_start INTEGER, valid_end INTEGER, show_start TEXT, show_end TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// onCreate only adds missing tables, so an upgrade never changes existing ones. A column
		// added to a CREATE statement here does not reach a database that already has the table.
		onCreate(db);
	}

	/**
	 * The stats database, kept apart so that uploading and clearing stats never locks the main one.
	 */
	public synchronized SQLiteOpenHelper getStatHelper() {
		// Built once under the method's lock; later calls return the same helper.
		if (statHelper == null) {
			// A separate file, stat.db, at its own version 1, with its own create and upgrade
			// code.
			statHelper = new SQLiteOpenHelper(context, "stat.db", null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					db.execSQL("CREATE TABLE IF NOT EXISTS stats (_id INTEGER PRIMARY KEY AUTOINCREMENT, data BLOB, type INTEGER,"
							+ " time INTEGER, status INTEGER, extra TEXT)");
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					// As in the main database, the upgrade only creates the stats table if it is
					// missing.
					onCreate(db);
				}
			};
		}
		return statHelper;
	}
}
