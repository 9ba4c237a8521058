/*
 * Persists download tasks in download_tasks, addressed by their url column, and reads them back as
 * DownloadTask objects. save writes a whole task with replace-on-conflict, while setStatus and
 * update change the rows matched by url. The query helper supplies every read.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.system.pojo.DownloadTask;

import java.util.ArrayList;
import java.util.List;

/**
 * download_tasks: downloads keyed by URL.
 */
public class DownloadTaskTable extends BaseTable {

	private static final String TABLE = "download_tasks";

	public DownloadTaskTable(SQLiteOpenHelper helper) {
		super(helper);
	}

	public void save(DownloadTask task) {
		// On a clash with a unique constraint, the old row is deleted and this one inserted,
		// rather than the insert failing.
		getWritableDb().insertWithOnConflict(TABLE, null, toValues(task), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public DownloadTask get(String url) {
		List<DownloadTask> list = query("url=?", new String[] { url });
		// There is no ORDER BY, so which matching row comes first is up to SQLite.
		return list.isEmpty() ? null : list.get(0);
	}

	public void setStatus(int status, String url) {
		ContentValues v = new ContentValues();
		v.put("status", status);
		// Changes nothing when no row has this url; it never inserts.
		getWritableDb().update(TABLE, v, "url=?", new String[] { url });
	}

	public void update(DownloadTask task) {
		getWritableDb().update(TABLE, toValues(task), "url=?", new String[] { task.url });
	}

	public List<DownloadTask> getAll() {
		return query(null, null);
	}

	public void clear() {
		getWritableDb().delete(TABLE, null, null);
	}

	private List<DownloadTask> query(String where, String[] args) {
		List<DownloadTask> list = new ArrayList<DownloadTask>();
		Cursor c = getReadableDb().query(TABLE, new String[] { "url", "target_path", "downloaded_bytes", "total_bytes", "status" }, where,
				args, null, null, null);
		try {
			while (c.moveToNext()) {
				// Indexes follow the projection above: 0 url, 1 target_path, 2 downloaded_bytes, 3
				// total_bytes, 4 status.
				list.add(new DownloadTask(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getInt(4)));
			}
		} finally {
			c.close();
		}
		return list;
	}

	private static ContentValues toValues(DownloadTask task) {
		ContentValues v = new ContentValues();
		v.put("url", task.url);
		v.put("target_path", task.targetPath);
		v.put("downloaded_bytes", task.downloadedBytes);
		v.put("total_bytes", task.totalBytes);
		v.put("status", task.status);
		return v;
	}
}
