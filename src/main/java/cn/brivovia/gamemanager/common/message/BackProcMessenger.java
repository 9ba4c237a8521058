/*
 * send picks the route: in the main process it goes straight to the MessageCenter; elsewhere it
 * broadcasts to this package only. registerReceiver installs the Receiver that turns broadcasts
 * back into messages, and both ends rely on ACTION and the two extra keys.
 */
package cn.brivovia.gamemanager.common.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;

import java.io.Serializable;

/**
 * Carries a message from the download process (receivers, download service) to the main
 * process: an app-private broadcast holding the MessageType ordinal and the data. The main
 * process's Receiver maps the ordinal back and posts the message on its MessageCenter.
 */
public class BackProcMessenger {

    public static final String ACTION = "cn.brivovia.gamemanager.action.BACK_PROC_MESSAGE";
    static final String EXTRA_WHAT = "what";
    static final String EXTRA_DATA = "data";

    public static void send(int what, Object data) {
        BrivoViaClientApplication context = BrivoViaClientApplication.getInstance();
        if (context.isMainProcess()) {
            // Already where the listeners are.
            context.getMessageCenter().send(MessageType.values()[what], data, MessageCenter.MODE_UI);
            return;
        }
        Intent intent = new Intent(ACTION);
        // setPackage limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        intent.putExtra(EXTRA_WHAT, what);
        // Bundle is tested before Parcelable because a Bundle is itself Parcelable; any other type
        // is not attached and arrives as null.
        if (data instanceof Bundle) {
            intent.putExtra(EXTRA_DATA, (Bundle) data);
        } else if (data instanceof Parcelable) {
            intent.putExtra(EXTRA_DATA, (Parcelable) data);
        } else if (data instanceof Serializable) {
            // String, Integer, Boolean, Long ...
            intent.putExtra(EXTRA_DATA, (Serializable) data);
        }
        context.sendBroadcast(intent);
    }

    /** Registers the main process's end of the link on the given bus. */
    public static BroadcastReceiver registerReceiver(Context context, MessageCenter center) {
        Receiver receiver = new Receiver(center);
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED exists from API 33 and keeps other apps from delivering to
            // this receiver; older versions take no flag.
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        // Returned so the caller can unregister it later.
        return receiver;
    }

    static class Receiver extends BroadcastReceiver {
        final MessageCenter center;

        Receiver(MessageCenter center) {
            this.center = center;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int what = intent.getIntExtra(EXTRA_WHAT, -1);
            // A missing extra (-1) or an out-of-range ordinal is dropped, so indexing
            // MessageType.values() never goes past its end.
            if (what < 0 || what >= MessageType.values().length) {
                return;
            }
            Bundle extras = intent.getExtras();
            if (extras != null) {
                // Without the app's class loader, unparcelling the app's own Parcelables such as
                // records could fail with ClassNotFoundException.
                extras.setClassLoader(BackProcMessenger.class.getClassLoader());
            }
            Object data = extras == null ? null : extras.get(EXTRA_DATA);
            // Delivered with MODE_UI, so listeners run later on the main thread.
            center.send(MessageType.values()[what], data, MessageCenter.MODE_UI);
        }
    }
}
