/*
 * Counts a dismissal of the download warning dialog as a stat keyed by the game id.
 */
package cn.brivovia.gamemanager.activity;

import android.content.DialogInterface;

/**
 * The download warning dialog was dismissed without a choice: counted like "don't download".
 */
class WarningCancelListener implements DialogInterface.OnCancelListener {
    final MainActivity activity;
    final String gameId;

    WarningCancelListener(MainActivity activity, String gameId) {
        this.activity = activity;
        this.gameId = gameId;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Passed to countKeys as three parts rather than one string; for game id 42 the parts are
        // btn_downwarningbox`c`, 42 and a closing backtick.
        activity.app.getStatReporter().countKeys(new String[] {"btn_downwarningbox`c`", gameId, "`"});
    }
}
