/*
 * Picks the kind of lookup by the activity's host and hands the result over through the activity's
 * handler.
 */
package cn.brivovia.gamemanager.activity;

import android.os.Message;

/**
 * Worker side of a market lookup: queries by package name or keyword, as the host says, and hands
 * the result to the activity's handler.
 */
class MarketQueryTask implements Runnable {
    final LaunchMarketActivity activity;

    MarketQueryTask(LaunchMarketActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        QueryResult result;
        // Only the exact host details queries by package name; search or any other host, null
        // included, queries by keyword.
        if ("details".equals(activity.host)) {
            result = activity.queryGameCountByPkgName("details", activity.queryParam);
        } else {
            result = activity.queryGameCountByKeyword("search", activity.queryParam);
        }
        // obtainMessage takes a pooled Message bound to that handler; the result travels in obj
        // for LaunchMarketHandler to cast back.
        Message msg = activity.handler.obtainMessage();
        msg.obj = result;
        activity.handler.sendMessage(msg);
    }
}
