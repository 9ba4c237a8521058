/*
 * Stores download records in the download_records SQLite table and turns them into model objects
 * and page JSON. Every read goes through getList, which maps each cursor row to a DownloadRecord
 * in _id order. getOne keeps the first of those rows, so a lookup by key yields the oldest match.
 * Writes address a row either by its _id or by the game, package and download-type key, and save
 * resolves the key to an _id before it updates. Bulk state moves such as pauseAll and resumeAll
 * rewrite only the status column, through setStatusWhere.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * download_records: one row per (game_id, pkg_name, download_type); type 0 is the APK, type 1 the
 * game's data package. In the update calls a value of -1 leaves that column unchanged.
 */
public class DownloadRecordTable extends BaseTable {

	private static final String TABLE = "download_records";
	/**
	 * Selection that names one record; its three placeholders are always filled by keyArgs in the
	 * order game id, package, type.
	 */
	private static final String KEY = "game_id=? AND pkg_name=? AND download_type=?";

	public DownloadRecordTable(SQLiteOpenHelper helper) {
		super(helper);
	}

	/**
	 * Inserts the record, or updates the row already there for its game, package and type.
	 * Returns true when a new row was inserted. record.id is set to the row's id.
	 */
	public synchronized boolean save(DownloadRecord record) {
		SQLiteDatabase db = getWritableDb();
		ContentValues values = toValues(record);
		// The lookup and the write are two separate steps, so the method is synchronized to keep
		// two concurrent saves of the same key from both missing the row and both inserting.
		DownloadRecord old = getOne(KEY, keyArgs(record.gameId, record.pkgName, record.downloadType));
		if (old != null) {
			// The update goes by the found row's _id and writes every column from toValues, byte
			// counts and status included.
			db.update(TABLE, values, "_id=?", new String[] { String.valueOf(old.id) });
			record.id = old.id;
			return false;
		}
		// insert returns -1 on failure, so record.id becomes -1 and the method returns false, the
		// same answer an update gives; only the id tells the two cases apart.
		long rowId = db.insert(TABLE, null, values);
		record.id = (int) rowId;
		return rowId != -1;
	}

	public boolean remove(DownloadRecord record) {
		return getWritableDb().delete(TABLE, KEY, keyArgs(record.gameId, record.pkgName, record.downloadType)) > 0;
	}

	public void delete(int id) {
		getWritableDb().delete(TABLE, "_id=?", new String[] { String.valueOf(id) });
	}

	public List<DownloadRecord> getAll() {
		return getList(null, null);
	}

	public List<DownloadRecord> getFinished() {
		// Status 3 is the complete state that clearStates moves rows to; both APK and data-package
		// rows are returned.
		return getList("status=?", new String[] { "3" });
	}

	public List<DownloadRecord> getPending() {
		// Everything that is not complete, paused rows included, of both download types.
		return getList("status<>?", new String[] { "3" });
	}

	/** Updates the APK record of the game and package. */
	public void updateProgress(int gameId, String pkgName, long downloadedBytes, long totalBytes, int status, int secondaryStatus) {
		// Example: updateProgress(7, "p", 1024, -1, 1, -1) writes only downloaded_bytes=1024 and
		// status=1 to the row keyed (7, "p", 0).
		ContentValues values = changes(downloadedBytes, totalBytes, status, secondaryStatus);
		// SQLiteDatabase.update rejects empty ContentValues with an IllegalArgumentException, so a
		// call with every argument at -1 does nothing.
		if (values.size() > 0) {
			getWritableDb().update(TABLE, values, KEY, keyArgs(gameId, pkgName, 0));
		}
	}

	public void updateStatus(int id, long downloadedBytes, long totalBytes, int status, int secondaryStatus) {
		// Same -1 rules as updateProgress, but by row id, so it also reaches data-package rows.
		ContentValues values = changes(downloadedBytes, totalBytes, status, secondaryStatus);
		if (values.size() > 0) {
			getWritableDb().update(TABLE, values, "_id=?", new String[] { String.valueOf(id) });
		}
	}

	public void setPath(int id, String targetPath) {
		ContentValues values = new ContentValues();
		values.put("target_path", targetPath);
		getWritableDb().update(TABLE, values, "_id=?", new String[] { String.valueOf(id) });
	}

	/** Ends the installing (5) and extracting (6) states left over from an earlier run: back to complete. */
	public void clearStates() {
		setStatusWhere(3, "status IN (?,?)", new String[] { "5", "6" });
	}

	/** Pauses every record that is preparing, downloading, queued or pending. */
	public void pauseAll() {
		setStatusWhere(2, "status IN (?,?,?,?)", new String[] { "0", "1", "7", "8" });
	}

	/** Puts every paused record back in the pending state. */
	public void resumeAll() {
		setStatusWhere(8, "status=?", new String[] { "2" });
	}

	/** The APK record (type 0) of the game and package. */
	public DownloadRecord getApk(int gameId, String pkgName) {
		return getOne(KEY, keyArgs(gameId, pkgName, 0));
	}

	/** The data-package record (type 1) that goes with the game's APK. */
	public DownloadRecord getDataPackage(int gameId, String pkgName) {
		return getOne(KEY, keyArgs(gameId, pkgName, 1));
	}

	public DownloadRecord getById(int id) {
		return getOne("_id=?", new String[] { String.valueOf(id) });
	}

	/** The APK record whose package, version and size match an installed APK. */
	public DownloadRecord getByInstalledApk(String pkgName, int versionCode, long fileSize) {
		// Both byte columns are tried. With a 5,000,000-byte APK, a row matches when either
		// total_bytes or downloaded_bytes is 5,000,000, even if the other differs. Several matches
		// yield the lowest _id.
		String size = String.valueOf(fileSize);
		return getOne("pkg_name=? AND version_code=? AND download_type=0 AND (total_bytes=? OR downloaded_bytes=?)",
				new String[] { pkgName, String.valueOf(versionCode), size, size });
	}

	public int getCount() {
		// queryNumEntries returns a long; the cast assumes the count fits an int.
		return (int) DatabaseUtils.queryNumEntries(getReadableDb(), TABLE);
	}

	public JSONObject getJson(int gameId, String pkgName) {
		DownloadRecord record = getApk(gameId, pkgName);
		return record == null ? null : toJson(record);
	}

	/** The APK record's status, or -1 when there is none. */
	public int getStatus(int gameId, String pkgName) {
		DownloadRecord record = getApk(gameId, pkgName);
		return record == null ? -1 : record.status;
	}

	public boolean hasRecordInStatuses(int[] statuses) {
		// An empty array would build the invalid clause status IN (), so the method answers false
		// without querying.
		if (statuses == null || statuses.length == 0) {
			return false;
		}
		StringBuilder where = new StringBuilder("status IN (");
		String[] args = new String[statuses.length];
		for (int i = 0; i < statuses.length; i++) {
			where.append(i == 0 ? "?" : ",?");
			args[i] = String.valueOf(statuses[i]);
		}
		return DatabaseUtils.queryNumEntries(getReadableDb(), TABLE, where.append(')').toString(), args) > 0;
	}

	/** The unfinished APK downloads, as {"list":[{gameId,pkgName,...}]} for the pages. */
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		JSONArray list = new JSONArray();
		// Data-package rows (type 1) are left out, so the list holds only unfinished APK rows.
		for (DownloadRecord record : getList("status<>? AND download_type=0", new String[] { "3" })) {
			list.put(toJson(record));
		}
		// put with a literal key and a non-null array does not throw; the catch only satisfies the
		// checked exception.
		try {
			result.put("list", list);
		} catch (JSONException e) {
		}
		return result;
	}

	private static JSONObject toJson(DownloadRecord r) {
		JSONObject json = new JSONObject();
		try {
			json.put("gameId", r.gameId);
			json.put("pkgName", r.pkgName);
			json.put("gameName", r.gameName);
			json.put("versionName", r.versionName);
			json.put("versionCode", r.versionCode);
			// The page field names differ from the columns: state carries status and fileSize
			// carries totalBytes. A null string field makes put drop its key, so that key is
			// absent rather than null.
			json.put("state", r.status);
			json.put("secondaryState", r.secondaryStatus);
			json.put("downloadedBytes", r.downloadedBytes);
			json.put("fileSize", r.totalBytes);
		} catch (JSONException e) {
		}
		return json;
	}

	/**
	 * Writes only the status column, so byte counts and secondary_status survive a pause, resume
	 * or cleanup.
	 */
	private void setStatusWhere(int status, String where, String[] args) {
		ContentValues values = new ContentValues();
		values.put("status", status);
		getWritableDb().update(TABLE, values, where, args);
	}

	private static ContentValues changes(long downloadedBytes, long totalBytes, int status, int secondaryStatus) {
		ContentValues values = new ContentValues();
		// -1 means keep the column; any other value, 0 included, is written.
		if (downloadedBytes != -1) {
			values.put("downloaded_bytes", downloadedBytes);
		}
		if (totalBytes != -1) {
			values.put("total_bytes", totalBytes);
		}
		if (status != -1) {
			values.put("status", status);
		}
		if (secondaryStatus != -1) {
			values.put("secondary_status", secondaryStatus);
		}
		return values;
	}

	private static String[] keyArgs(int gameId, String pkgName, int type) {
		// Binding a null selection argument throws in SQLiteDatabase. A null package is therefore
		// sent as the empty string, and it only matches rows whose pkg_name is empty.
		return new String[] { String.valueOf(gameId), pkgName == null ? "" : pkgName, String.valueOf(type) };
	}

	private static ContentValues toValues(DownloadRecord r) {
		// _id is not put, so an insert gets a new id from the table and an update by _id keeps the
		// existing one.
		ContentValues v = new ContentValues();
		v.put("game_id", r.gameId);
		v.put("pkg_name", r.pkgName);
		v.put("game_name", r.gameName);
		v.put("version_name", r.versionName);
		v.put("version_code", r.versionCode);
		v.put("download_url", r.downloadUrl);
		v.put("target_path", r.targetPath);
		v.put("icon_url", r.iconUrl);
		v.put("icon_path", r.iconPath);
		v.put("extra_data", r.extraData);
		v.put("downloaded_bytes", r.downloadedBytes);
		v.put("total_bytes", r.totalBytes);
		v.put("status", r.status);
		v.put("secondary_status", r.secondaryStatus);
		v.put("min_sdk_version", r.minSdkVersion);
		v.put("category", r.category);
		v.put("download_type", r.downloadType);
		v.put("extract_path", r.extractPath);
		v.put("pkg_id", r.pkgId);
		return v;
	}

	private DownloadRecord getOne(String where, String[] args) {
		List<DownloadRecord> list = getList(where, args);
		// getList orders by _id, so this is the oldest matching row, or null when there is none.
		return list.isEmpty() ? null : list.get(0);
	}

	private List<DownloadRecord> getList(String where, String[] args) {
		List<DownloadRecord> list = new ArrayList<DownloadRecord>();
		// A null projection returns all columns. Values are read by column name below, so the
		// column order of the table does not matter.
		Cursor c = getReadableDb().query(TABLE, null, where, args, null, null, "_id ASC");
		try {
			while (c.moveToNext()) {
				DownloadRecord r = new DownloadRecord(c.getInt(c.getColumnIndex("game_id")), c.getString(c.getColumnIndex("pkg_name")),
						c.getString(c.getColumnIndex("game_name")), c.getString(c.getColumnIndex("version_name")),
						c.getInt(c.getColumnIndex("version_code")), c.getString(c.getColumnIndex("download_url")),
						c.getString(c.getColumnIndex("target_path")), c.getString(c.getColumnIndex("icon_url")),
						c.getString(c.getColumnIndex("icon_path")), c.getString(c.getColumnIndex("extra_data")),
						c.getLong(c.getColumnIndex("downloaded_bytes")), c.getLong(c.getColumnIndex("total_bytes")),
						c.getInt(c.getColumnIndex("status")), c.getInt(c.getColumnIndex("secondary_status")),
						c.getInt(c.getColumnIndex("min_sdk_version")), c.getString(c.getColumnIndex("category")),
						c.getInt(c.getColumnIndex("download_type")), c.getString(c.getColumnIndex("extract_path")),
						c.getInt(c.getColumnIndex("pkg_id")));
				// _id is not a constructor argument and is set afterwards; save and the by-id
				// calls rely on it.
				r.id = c.getInt(c.getColumnIndex("_id"));
				list.add(r);
			}
		} finally {
			// Closed in finally so that a failing getter cannot leak the cursor.
			c.close();
		}
		return list;
	}
}
