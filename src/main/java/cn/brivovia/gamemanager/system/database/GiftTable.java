/*
 * Reads and writes rows of the my_gifts table, turning each row into a MyGiftInfo and back.
 * Lookups go through two private helpers: queryGifts collects every match, and queryGift returns
 * only the first match or null. Both read columns by position 0 to 14, so they depend on the
 * table's column order. Inserts and updates write by column name. Every data method catches
 * exceptions and returns an empty list, null, -1 or 0 instead.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;

import java.util.ArrayList;
import java.util.List;

public class GiftTable extends BaseTable {

	public GiftTable(SQLiteOpenHelper dbHelper) {
		super(dbHelper);
	}

	public List<MyGiftInfo> getAllGifts() {
		return queryGifts(null, null);
	}

	public List<MyGiftInfo> getPendingGifts() {

		// Pending and picked gifts differ only in pickup_type: 0 here, and 1 in getPickedGifts and
		// deletePickedGift.
		return queryGifts("pickup_type=?", new String[] {
			String.valueOf(0)
		});
	}

	public MyGiftInfo getGiftById(int id) {

		return queryGift("_id=?", new String[] {
			String.valueOf(id)
		}, null);
	}

	public List<MyGiftInfo> getPickedGifts() {

		return queryGifts("pickup_type=?", new String[] {
			String.valueOf(1)
		});
	}

	private List<MyGiftInfo> queryGifts(String selection, String[] selectionArgs) {

		List<MyGiftInfo> gifts = new ArrayList<MyGiftInfo>();
		Cursor cursor = null;
		try {
			// A null column list selects every column in table order. That is what lets the
			// constructor below read fields by index.
			cursor = getReadableDb().query("my_gifts", null, selection, selectionArgs, null, null, "expired DESC, _id DESC");
			if (cursor != null && cursor.moveToFirst()) {
				while (!cursor.isAfterLast()) {

					// The argument order must match the my_gifts column order. Adding or
					// reordering columns shifts every index used here.
					MyGiftInfo gift = new MyGiftInfo(cursor.getInt(0),
							cursor.getLong(1),
							cursor.getInt(2),
							cursor.getString(3),
							cursor.getString(4),
							cursor.getInt(5),
							cursor.getInt(6),
							cursor.getInt(7),
							cursor.getString(8),
							cursor.getString(9),
							cursor.getString(10),
							cursor.getString(11),
							cursor.getInt(12),
							cursor.getLong(13),
							cursor.getLong(14));

					Logger.debug(gift.toString());
					gifts.add(gift);

					cursor.moveToNext();
				}
			}
		} catch (Exception e) {

		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// If an error occurs partway through, the rows collected so far are returned. When nothing
		// matches, the list is empty, never null.
		return gifts;
	}

	public MyGiftInfo getGiftByGiftId(long giftId) {

		// The sort means that if gift_id repeats, the row returned is the one with the highest
		// expired value, and among those the largest _id.
		return queryGift("gift_id=?", new String[] {
			String.valueOf(giftId)
		}, "expired DESC, _id DESC");
	}

	private MyGiftInfo queryGift(String selection, String[] selectionArgs, String order) {

		Cursor cursor = null;
		try {
			cursor = getReadableDb().query("my_gifts", null, selection, selectionArgs, null, null, order);
			if (cursor != null && cursor.moveToFirst() && !cursor.isAfterLast()) {

				MyGiftInfo gift = new MyGiftInfo(cursor.getInt(0),
						cursor.getLong(1),
						cursor.getInt(2),
						cursor.getString(3),
						cursor.getString(4),
						cursor.getInt(5),
						cursor.getInt(6),
						cursor.getInt(7),
						cursor.getString(8),
						cursor.getString(9),
						cursor.getString(10),
						cursor.getString(11),
						cursor.getInt(12),
						cursor.getLong(13),
						cursor.getLong(14));

				Logger.debug(gift.toString());
				return gift;
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}

		// This is reached both when nothing matches and when an exception was swallowed.
		return null;
	}

	public long insertGift(MyGiftInfo gift) {

		long result = -1;
		try {
			SQLiteDatabase db = getWritableDb();
			ContentValues values = new ContentValues();

			values.put("gift_id", gift.giftId);
			values.put("game_id", gift.gameId);
			values.put("package_name", gift.packageName);
			values.put("gift_code", gift.giftCode);
			values.put("pickup_type", gift.pickupType);
			values.put("is_transfer", gift.isTransfer);
			values.put("is_multi", gift.isMulti);
			values.put("title", gift.title);
			values.put("summary", gift.summary);
			values.put("icon_url", gift.iconUrl);
			values.put("icon_dest_path", gift.iconDestPath);
			values.put("expired", gift.expiredFlag);
			values.put("valid_time_begin", gift.validTimeBegin);
			values.put("valid_time_end", gift.validTimeEnd);

			// insert returns the new row id, or -1 on failure; the catch returns -1 for exceptions
			// as well.
			result = db.insert("my_gifts", null, values);
			Logger.debug("result: " + result);

		} catch (Exception e) {
			result = -1;
		}

		return result;
	}

	public int deleteGift(long giftId) {

		int deleted = 0;
		try {
			SQLiteDatabase db = getWritableDb();
			deleted = db.delete("my_gifts", "gift_id=?", new String[] {
					String.valueOf(giftId)
			});
			Logger.debug("result: " + deleted);
		} catch (Exception e) {
			deleted = 0;
		}

		return deleted;
	}

	public int deletePickedGift(long giftId) {

		int deleted = 0;
		try {
			SQLiteDatabase db = getWritableDb();
			// Both conditions must match. For example, deletePickedGift(42) binds {"1", "42"} and
			// removes nothing if gift 42's row has pickup_type 0.
			deleted = db.delete("my_gifts", "pickup_type=? AND gift_id=?", new String[] {
					String.valueOf(1), String.valueOf(giftId)
			});
			Logger.debug("result: " + deleted);
		} catch (Exception e) {
			deleted = 0;
		}

		return deleted;
	}

	public int updateGift(int id, int expired, long validTimeBegin, long validTimeEnd) {
		int updated = 0;

		try {
			SQLiteDatabase db = getReadableDb();

			ContentValues values = new ContentValues();

			values.put("expired", expired);
			values.put("valid_time_begin", validTimeBegin);
			values.put("valid_time_end", validTimeEnd);

			// The row is chosen by its own _id, not gift_id. Only the expiry flag and validity
			// window are rewritten, and the method returns the number of rows changed, 0 when none
			// match or on error.
			updated = db.update("my_gifts", values, "_id=?", new String[] {
					String.valueOf(id)
			});
			Logger.debug("result: " + updated);
		} catch (Exception e) {
			updated = 0;
		}

		return updated;
	}
}
