/*
 * Wraps the followed-games table for the rest of the app and counts button presses made from
 * follow alarms. The single instance keeps no state of its own: each call looks the table up
 * through the application's data manager. Each tracking call builds one stat key from the action,
 * the alarm's page name and the game id.
 */
package cn.brivovia.gamemanager.system.monitor;

import android.content.Context;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.database.GameSubscribeTable;
import cn.brivovia.gamemanager.system.pojo.InterestedGame;

import java.util.List;

/**
 * The games the user follows (interested_games table), and the stats of actions taken from a
 * follow alarm notification (alarm types 0 yd_lbfh, 1 gz_kc, 2 gz_lbfh, 3 gz_azb).
 */
public class FollowManager {

    private static final String[] STAT_PAGES = {"yd_lbfh", "gz_kc", "gz_lbfh", "gz_azb"};

    private static FollowManager instance;

    /**
     * Lazily creates the one instance; synchronized so that two first callers cannot create two.
     */
    public static synchronized FollowManager getInstance() {
        if (instance == null) {
            instance = new FollowManager();
        }
        return instance;
    }

    private GameSubscribeTable table() {
        return BrivoViaClientApplication.getInstance().getDataManager().getGameSubscribeTable();
    }

    public boolean isFollowed(int gameId) {
        return table().contains(gameId);
    }

    public List<InterestedGame> getInterestedGames() {
        return table().getAll();
    }

    public boolean addInterestedGame(InterestedGame game) {
        // True when the row was written, since insert returns -1 only on failure.
        return table().insert(game) != -1;
    }

    public boolean deleteInterestedGame(Context context, int gameId) {
        // context is not used; the result is true when at least one row was removed.
        return table().delete(gameId) > 0;
    }

    public String getStatPage(int alarmType) {
        // Alarm types outside 0 to 3 map to the empty string instead of throwing. Example: 1 gives
        // gz_kc, and 4 gives an empty page.
        return alarmType >= 0 && alarmType < STAT_PAGES.length ? STAT_PAGES[alarmType] : "";
    }

    private void track(String action, int alarmType, int gameId) {
        // Example: trackPause(1, 123) counts the key btn_pause`gz_kc`123`, which ends with a
        // trailing backtick.
        BrivoViaClientApplication.getInstance().getStatReporter()
                .countKey(action + "`" + getStatPage(alarmType) + "`" + gameId + "`");
    }

    public void trackPause(int alarmType, int gameId) {
        track("btn_pause", alarmType, gameId);
    }

    public void trackResume(int alarmType, int gameId) {
        track("btn_resume", alarmType, gameId);
    }

    public void trackOpen(int alarmType, int gameId) {
        track("btn_open", alarmType, gameId);
    }

    public void trackInstall(int alarmType, int gameId) {
        track("btn_install", alarmType, gameId);
    }

    public void trackEnterGame(int alarmType, int gameId) {
        track("btn_entergame", alarmType, gameId);
    }
}
