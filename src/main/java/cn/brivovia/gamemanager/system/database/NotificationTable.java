/*
 * Keeps alarm notification rows in net_game_notification and converts them to and from
 * NotificationInfo. Rows are found by _id, by the target_id and alarm_type pair, or by the
 * smallest get_gift_time. The same pair is the key for two of the three updates and for one
 * delete. Both readers map columns by position 0 to 12 with identical code, so a change to the
 * column order must be made in both places. Errors are swallowed and come back as null, -1 or 0.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.pojo.NotificationInfo;

public class NotificationTable extends BaseTable {

	public NotificationTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	public NotificationInfo getNotificationById(int id) {

		return queryNotification("_id=?", new String[] {
			String.valueOf(id)
		});
	}

	public NotificationInfo getNotificationByTarget(long targetId, int alarmType) {

		// For example, getNotificationByTarget(1001, 2) binds {"1001", "2"} and both values must
		// match. No sort order is given, so if several rows match, the first row SQLite returns is
		// used.
		return queryNotification("target_id=? and alarm_type=?",
		new String[] {
			String.valueOf(targetId), String.valueOf(alarmType)
		});
	}

	private NotificationInfo queryNotification(String selection, String[] selectionArgs) {

		Cursor cursor = null;
		try {
			// A null column list selects every column in table order, which the index-based
			// mapping below relies on.
			cursor = getReadableDb().query("net_game_notification", null, selection, selectionArgs, null, null, null);
			if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast()) {

				NotificationInfo info = new NotificationInfo();
				info.id = cursor.getInt(0);
				info.gameId = cursor.getInt(1);
				info.targetId = cursor.getLong(2);
				info.alarmType = cursor.getInt(3);
				info.title = cursor.getString(4);
				info.content = cursor.getString(5);
				info.giftTime = cursor.getLong(6);
				info.url = cursor.getString(7);
				info.status = cursor.getInt(8);
				info.validStart = cursor.getLong(9);
				info.validEnd = cursor.getLong(10);
				info.showStart = cursor.getString(11);
				info.showEnd = cursor.getString(12);

				Logger.debug(info.toString());

				return info;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// null means either no matching row or a swallowed error.
		return null;
	}

	public NotificationInfo getFirstNotification() {

		Cursor cursor = null;
		try {
			// Ascending get_gift_time with LIMIT 1 gives the row with the earliest time, or null
			// when the table is empty.
			cursor = getReadableDb().rawQuery("SELECT * FROM net_game_notification ORDER BY get_gift_time ASC LIMIT 1", null);
			if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast()) {

				// This is the same positional mapping as queryNotification. SELECT * yields the
				// table's column order.
				NotificationInfo info = new NotificationInfo();
				info.id = cursor.getInt(0);
				info.gameId = cursor.getInt(1);
				info.targetId = cursor.getLong(2);
				info.alarmType = cursor.getInt(3);
				info.title = cursor.getString(4);
				info.content = cursor.getString(5);
				info.giftTime = cursor.getLong(6);
				info.url = cursor.getString(7);
				info.status = cursor.getInt(8);
				info.validStart = cursor.getLong(9);
				info.validEnd = cursor.getLong(10);
				info.showStart = cursor.getString(11);
				info.showEnd = cursor.getString(12);

				Logger.debug(info.toString());

				return info;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		return null;
	}

	public long insertNotification(NotificationInfo notificationInfo) {

		long result = -1;
		try {
			SQLiteDatabase db = getWritableDb();
			ContentValues values = new ContentValues();

			// No _id is put, so notificationInfo.id is ignored. The value returned is the id
			// insert reports for the new row, or -1.
			values.put("target_id", notificationInfo.targetId);
			values.put("game_id", notificationInfo.gameId);
			values.put("alarm_type", notificationInfo.alarmType);
			values.put("title", notificationInfo.title);
			values.put("content", notificationInfo.content);
			values.put("get_gift_time", notificationInfo.giftTime);
			values.put("url", notificationInfo.url);
			values.put("status", notificationInfo.status);
			values.put("valid_start", notificationInfo.validStart);
			values.put("valid_end", notificationInfo.validEnd);
			values.put("show_start", notificationInfo.showStart);
			values.put("show_end", notificationInfo.showEnd);

			result = db.insert("net_game_notification", null, values);
			Logger.debug("result: " + result);

		} catch (Exception e) {
			result = -1;
		}

		return result;
	}

	public int deleteNotificationByTarget(long targetId, int alarmType) {

		int deleted = 0;
		try {
			// Removes every row for that target and alarm type and returns the count; 0 also
			// covers errors.
			SQLiteDatabase db = getWritableDb();
			deleted = db.delete("net_game_notification", "target_id=? and alarm_type=?", new String[] {
					String.valueOf(targetId), String.valueOf(alarmType)
			});
			Logger.debug("result: " + deleted);
		} catch (Exception e) {
			deleted = 0;
		}

		return deleted;
	}

	public int deleteNotificationByGameAndType(int gameId, int alarmType) {

		int deleted = 0;
		try {
			SQLiteDatabase db = getWritableDb();
			// This matches on game_id instead of target_id, so one call clears every notification
			// of that alarm type for the game.
			deleted = db.delete("net_game_notification", "game_id=? and alarm_type=?", new String[] {
					String.valueOf(gameId), String.valueOf(alarmType)
			});
			Logger.debug("result: " + deleted);
		} catch (Exception e) {
			deleted = 0;
		}

		return deleted;
	}

	public int deleteNotificationById(int id) {

		int deleted = 0;
		try {
			SQLiteDatabase db = getWritableDb();
			deleted = db.delete("net_game_notification", "_id=?", new String[] {
					String.valueOf(id)
			});
			Logger.debug("result: " + deleted);
		} catch (Exception e) {
			deleted = 0;
		}

		return deleted;
	}

	public int updateNotification(NotificationInfo notificationInfo) {

		int result = 0;
		try {
			SQLiteDatabase db = getReadableDb();
			ContentValues values = new ContentValues();

			values.put("target_id", notificationInfo.targetId);
			values.put("game_id", notificationInfo.gameId);
			values.put("alarm_type", notificationInfo.alarmType);
			values.put("title", notificationInfo.title);
			values.put("content", notificationInfo.content);
			values.put("get_gift_time", notificationInfo.giftTime);
			values.put("url", notificationInfo.url);
			values.put("status", notificationInfo.status);
			values.put("valid_start", notificationInfo.validStart);
			values.put("valid_end", notificationInfo.validEnd);
			values.put("show_start", notificationInfo.showStart);
			values.put("show_end", notificationInfo.showEnd);

			// Rewrites every stored field of the row whose _id equals notificationInfo.id. It
			// returns the number of rows changed, 0 when that id is absent or on error.
			result = db.update("net_game_notification", values, "_id=?", new String[] {
					String.valueOf(notificationInfo.id)
			});
			Logger.debug("result: " + result);
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}

	public int updateGetGiftTime(long targetId, long getGiftTime, int alarmType) {

		int result = 0;
		try {
			SQLiteDatabase db = getReadableDb();

			ContentValues values = new ContentValues();
			// Only get_gift_time changes, which moves the row's place in getFirstNotification's
			// ordering.
			values.put("get_gift_time", getGiftTime);

			result = db.update("net_game_notification", values, "target_id=? and alarm_type=?", new String[] {
					String.valueOf(targetId), String.valueOf(alarmType)
			});
			Logger.debug("result: " + result);
		} catch (Exception e) {
			result = 0;
		}
		return result;
	}

	/**
	 * The caller chooses the columns to change through values. Every row matching the target and
	 * alarm type is updated, and the count is returned.
	 */
	public int updateNotificationByTarget(ContentValues values, long targetId, int alarmType) {

		int result = 0;
		try {
			result = getReadableDb().update("net_game_notification", values, "target_id=? and alarm_type=?", new String[] {
					String.valueOf(targetId), String.valueOf(alarmType)
			});
			Logger.debug("result: " + result);
		} catch (Exception e) {
			result = 0;
		}

		return result;
	}
}
