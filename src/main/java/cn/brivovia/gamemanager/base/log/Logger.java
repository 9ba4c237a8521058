/*
 * Static helpers that write a message to the Android log at debug, info, warning or error level,
 * always under TAG.
 */
package cn.brivovia.gamemanager.base.log;

import android.util.Log;

/**
 * The client's log: every line goes to the Android log under one tag.
 */
public class Logger {

    public static final String TAG = "BrivoViaClient";

    public static void debug(String msg) {
        // String.valueOf turns a null message into the text "null", so a line is still written.
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void warn(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
