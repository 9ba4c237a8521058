/*
 * Stores the games the user follows in interested_games and reads them back as InterestedGame
 * objects. insert replaces any conflicting row, delete and contains address rows by game_id, and
 * getAll lists the rows by rowid, highest first.
 */
package cn.brivovia.gamemanager.system.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import cn.brivovia.gamemanager.system.pojo.InterestedGame;

import java.util.ArrayList;
import java.util.List;

/**
 * interested_games: the games the user follows, one row per game id.
 */
public class GameSubscribeTable extends BaseTable {

	private static final String TABLE = "interested_games";

	public GameSubscribeTable(SQLiteOpenHelper helper) {
		super(helper);
	}

	public long insert(InterestedGame game) {
		ContentValues v = new ContentValues();
		v.put("game_id", game.gameId);
		v.put("game_name", game.gameName);
		v.put("pkg_name", game.pkgName);
		v.put("icon_url", game.iconUrl);
		v.put("summary", game.summary);
		// Returns the new row id, or -1 when the insert fails; with CONFLICT_REPLACE, a clash on a
		// unique constraint replaces the old row instead of failing.
		return getWritableDb().insertWithOnConflict(TABLE, null, v, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int delete(int gameId) {
		// Returns the number of rows removed, which is 0 when the game was not followed.
		return getWritableDb().delete(TABLE, "game_id=?", new String[] { String.valueOf(gameId) });
	}

	public boolean contains(int gameId) {
		// Counts the matching rows instead of loading them.
		return DatabaseUtils.queryNumEntries(getReadableDb(), TABLE, "game_id=?", new String[] { String.valueOf(gameId) }) > 0;
	}

	/** The followed games, the latest followed first. */
	public List<InterestedGame> getAll() {
		List<InterestedGame> list = new ArrayList<InterestedGame>();
		Cursor c = getReadableDb().query(TABLE, new String[] { "game_id", "game_name", "pkg_name", "icon_url", "summary" }, null, null,
				null, null, "rowid DESC");
		try {
			while (c.moveToNext()) {
				InterestedGame g = new InterestedGame();
				g.gameId = c.getInt(0);
				g.gameName = c.getString(1);
				g.pkgName = c.getString(2);
				g.iconUrl = c.getString(3);
				g.summary = c.getString(4);
				list.add(g);
			}
		} finally {
			c.close();
		}
		return list;
	}
}
