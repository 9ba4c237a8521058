package cn.brivovia.gamemanager.common.message;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import cn.brivovia.gamemanager.thread.AppExecutor;

import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-process message bus. A listener registers for a type; a message of that type reaches
 * every listener registered for it. The mode says on which thread: MODE_SYNC on the sender's
 * thread at once, MODE_WORKER on a worker thread, MODE_UI posted to the main thread.
 */
public class MessageCenter {

    public static final int MODE_SYNC = 1;
    public static final int MODE_WORKER = 2;
    public static final int MODE_UI = 3;

    private final EnumMap<MessageType, List<MessageListener>> listeners =
            new EnumMap<MessageType, List<MessageListener>>(MessageType.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void register(MessageType type, MessageListener listener) {
        if (type == null || listener == null) {
            return;
        }
        synchronized (listeners) {
            List<MessageListener> list = listeners.get(type);
            if (list == null) {
                list = new CopyOnWriteArrayList<MessageListener>();
                listeners.put(type, list);
            }
            if (!list.contains(listener)) {
                list.add(listener);
            }
        }
    }

    public void unregister(MessageType type, MessageListener listener) {
        synchronized (listeners) {
            List<MessageListener> list = listeners.get(type);
            if (list != null) {
                list.remove(listener);
            }
        }
    }

    /** Removes the listener from every type. */
    public void unregister(MessageListener listener) {
        synchronized (listeners) {
            for (List<MessageListener> list : listeners.values()) {
                list.remove(listener);
            }
        }
    }

    public boolean isRegistered(MessageType type, MessageListener listener) {
        synchronized (listeners) {
            List<MessageListener> list = listeners.get(type);
            return list != null && list.contains(listener);
        }
    }

    public void send(MessageType type, Object data, int mode) {
        deliver(new Message(type, data, null), mode);
    }

    public void sendMessage(MessageType type, Object data, int mode) {
        deliver(new Message(type, data, null), mode);
    }

    /** As sendMessage, with the web view that sent it, so pages can tell their own view's messages. */
    public void sendMessageToView(MessageType type, Object data, int mode, WebView sender) {
        deliver(new Message(type, data, sender), mode);
    }

    /** Delivers at once, on this thread, to every listener of the type. */
    public void broadcast(MessageType type, Object data) {
        deliver(new Message(type, data, null), MODE_SYNC);
    }

    private void deliver(final Message msg, int mode) {
        List<MessageListener> list;
        synchronized (listeners) {
            list = listeners.get(msg.type);
        }
        if (list == null || list.isEmpty()) {
            return;
        }
        for (final MessageListener listener : list) {
            Runnable call = new Runnable() {
                public void run() {
                    listener.onMessage(msg);
                }
            };
            if (mode == MODE_WORKER) {
                AppExecutor.runOnWorker(call);
            } else if (mode == MODE_UI) {
                mainHandler.post(call);
            } else {
                call.run();
            }
        }
    }
}
