/*
 * Commands go one of three ways: straight to DownloadService when its static instance is set,
 * through the bound Messenger, or into pending until setMessenger supplies one. Queueing and
 * flushing share this object's lock, so queued commands go out in order before any new one.
 */
package cn.brivovia.gamemanager.common.message;

import android.os.Bundle;
import android.os.Messenger;
import android.os.Parcelable;
import android.os.RemoteException;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.service.DownloadService;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends commands to the download service (in the download process) through the Messenger it
 * returns from onBind. Commands sent before the service is bound wait and go out in order once
 * it is. what: 20001 new task, 20002 start, 20003 resume, 20004 update record, 20005 stop,
 * 20006 pause all, 20007 install; a Parcelable goes in a Bundle under "parcelable_val". When
 * the service lives in this process (sInstance set) the command is handed to it directly.
 */
public class MessageSender {

    public static final String KEY_PARCELABLE = "parcelable_val";

    private Messenger messenger;
    private final List<android.os.Message> pending = new ArrayList<android.os.Message>();

    public synchronized void setMessenger(Messenger messenger) {
        // A null messenger makes later sends queue again.
        this.messenger = messenger;
        if (messenger != null) {
            for (android.os.Message msg : pending) {
                deliver(msg);
            }
            pending.clear();
        }
    }

    public synchronized boolean isConnected() {
        return messenger != null;
    }

    public void send(int what, Bundle data) {
        // The in-process shortcut bypasses the queue, so it does not wait behind pending commands.
        if (DownloadService.sInstance != null) {
            DownloadService.sInstance.handleCommand(what, data);
            return;
        }
        android.os.Message msg = android.os.Message.obtain(null, what);
        if (data != null) {
            msg.setData(data);
        }
        queue(msg);
    }

    private void queue(android.os.Message msg) {
        synchronized (this) {
            if (messenger == null) {
                pending.add(msg);
            } else {
                deliver(msg);
            }
        }
    }

    public void send(int what, Parcelable data) {
        // A null Parcelable sends the command with no data at all.
        Bundle bundle = null;
        if (data != null) {
            bundle = new Bundle();
            bundle.putParcelable(KEY_PARCELABLE, data);
        }
        send(what, bundle);
    }

    private void deliver(android.os.Message msg) {
        try {
            messenger.send(msg);
        } catch (RemoteException e) {
            Logger.error("download service gone: " + e);
            // On a dead service the messenger is dropped and the message kept, so it goes out
            // again once setMessenger supplies a new one.
            messenger = null;
            pending.add(msg);
        }
    }
}
