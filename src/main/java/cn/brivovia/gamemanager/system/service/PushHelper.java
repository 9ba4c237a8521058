/*
 * Receives connectivity broadcasts for the push service and keeps service.networkType current.
 */
package cn.brivovia.gamemanager.system.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.base.net.NetworkUtils;

/**
 * Watches connectivity for the notice service: when the network comes back, the notices are
 * fetched at once, and marked (notifications_push_network_state) as fetched on reconnection, so
 * that they go to the notifications_push_network_ids store.
 */
public class PushHelper extends BroadcastReceiver {
    final NotificationsPushService service;

    public PushHelper(NotificationsPushService service) {
        this.service = service;
    }

    /**
     * Each start must be paired with one stop. unregisterReceiver throws IllegalArgumentException
     * for a receiver that is not registered.
     */
    public void start() {
        service.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop() {
        service.unregisterReceiver(this);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The previous type is read from the service before it is overwritten, because only a
        // change from UNAVAILABLE to connected triggers work.
        NetworkType before = service.networkType;
        service.networkType = NetworkUtils.getNetworkType(context);
        if (before == NetworkType.UNAVAILABLE && service.networkType != NetworkType.UNAVAILABLE) {
            // commit() writes the flag synchronously, so it is stored before the fetch is
            // scheduled.
            service.app.getPreferences().edit().putBoolean("notifications_push_network_state", true).commit();
            service.scheduleFetch();
        }
    }
}
