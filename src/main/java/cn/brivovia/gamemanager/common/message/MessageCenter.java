/*
 * Listeners live in one copy-on-write list per type inside an EnumMap; the map's lock guards only
 * lookups and changes, and delivery runs outside it. send, sendMessageToView and broadcast all
 * build a Message and go through deliver.
 */
package cn.brivovia.gamemanager.common.message;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import java.util.EnumMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-process message bus. A listener registers for a type; a message of that type reaches
 * every listener registered for it. The mode says when: MODE_SYNC at once on the sender's thread;
 * MODE_POST (from background work) and MODE_UI posted to the main thread, in order, since the
 * listeners are mostly pages and screens.
 */
public class MessageCenter {

    public static final int MODE_SYNC = 1;
    /**
     * deliver handles MODE_POST and MODE_UI the same way.
     */
    public static final int MODE_POST = 2;
    public static final int MODE_UI = 3;

    /**
     * EnumMap is not thread-safe, so every access is synchronized on it.
     */
    private final EnumMap<MessageType, List<MessageListener>> listeners =
            new EnumMap<MessageType, List<MessageListener>>(MessageType.class);
    /**
     * Bound to the main looper, so posted deliveries run on the UI thread whatever thread sent
     * them.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public void register(MessageType type, MessageListener listener) {
        if (type == null || listener == null) {
            return;
        }
        synchronized (listeners) {
            List<MessageListener> list = listeners.get(type);
            if (list == null) {
                // Copy-on-write lets deliver iterate while listeners register or unregister, even
                // from inside onMessage.
                list = new CopyOnWriteArrayList<MessageListener>();
                listeners.put(type, list);
            }
            // Registering twice is a no-op, so a listener gets each message once per type.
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

    /** As send, with the web view that sent it, so pages can tell their own view's messages. */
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
            // Only the lookup is locked; iteration uses the list's current snapshot, so listeners
            // added during delivery miss this message.
            list = listeners.get(msg.type);
        }
        if (list == null || list.isEmpty()) {
            return;
        }
        for (final MessageListener listener : list) {
            // Each listener gets its own runnable, and the main Handler runs them in post order,
            // so sends from one thread arrive in sequence.
            if (mode == MODE_POST || mode == MODE_UI) {
                // A listener that leaves before its turn (a closed page) is skipped.
                mainHandler.post(new Runnable() {
                    public void run() {
                        if (isRegistered(msg.type, listener)) {
                            listener.onMessage(msg);
                        }
                    }
                });
            } else {
                // MODE_SYNC, or any other mode value, calls listeners here; an exception from one
                // stops the rest from getting the message.
                listener.onMessage(msg);
            }
        }
    }
}
