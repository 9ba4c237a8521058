/*
 * Main-looper Handler that passes each message's obj, which must be a QueryResult, to the
 * activity's handleQueryResult.
 */
package cn.brivovia.gamemanager.activity;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Brings a market lookup result back to the main thread.
 */
class LaunchMarketHandler extends Handler {
    final LaunchMarketActivity activity;

    LaunchMarketHandler(LaunchMarketActivity activity) {
        // Bound to the main looper explicitly, so it can be created on any thread and still
        // deliver there.
        super(Looper.getMainLooper());
        this.activity = activity;
    }

    @Override
    public void handleMessage(Message msg) {
        activity.handleQueryResult((QueryResult) msg.obj);
    }
}
