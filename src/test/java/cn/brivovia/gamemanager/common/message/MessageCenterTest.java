/*
 * Robolectric test of MessageCenter delivery, using a Recorder listener that keeps every Message
 * it receives. A fresh center is driven with sync sends, main-looper sends with and without a
 * sender view, a type with no listener, and a broadcast. The recorder's list is checked before and
 * after the main looper is idled.
 */
package cn.brivovia.gamemanager.common.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The bus's delivery rules: mode 1 at once, mode 3 on the main thread's next turn, a sender kept
 * for the pages, and unregister(listener) leaving every type, messages still queued included.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageCenterTest {

    /**
     * Keeps messages in arrival order, so the test can check the count, type and sender of each
     * one.
     */
    static class Recorder implements MessageListener {
        final List<Message> got = new ArrayList<Message>();

        public void onMessage(Message msg) {
            got.add(msg);
        }
    }

    @Test
    public void deliversByModeAndStopsAfterUnregister() {
        MessageCenter center = new MessageCenter();
        Recorder listener = new Recorder();
        center.register(MessageType.SWITCH_PAGE, listener);
        center.register(MessageType.POP_PAGE, listener);
        WebView view = new WebView(RuntimeEnvironment.getApplication());

        center.send(MessageType.SWITCH_PAGE, "now", MessageCenter.MODE_SYNC);
        assertEquals(1, listener.got.size());
        center.sendMessageToView(MessageType.POP_PAGE, "later", MessageCenter.MODE_UI, view);
        // A type with no registered listener is dropped without error and never reaches the
        // recorder, which is registered only for other types.
        center.send(MessageType.EXIT, "nobody listens", MessageCenter.MODE_SYNC);
        assertEquals(1, listener.got.size());
        // Idling runs the queued main-thread delivery; only then does the second message appear,
        // carrying the WebView passed as its sender.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listener.got.size());
        assertEquals(MessageType.POP_PAGE, listener.got.get(1).type);
        assertSame(view, listener.got.get(1).sender);

        // Sent, then the listener leaves before the main thread's turn: it gets nothing more.
        center.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
        // Unregistering after the send but before idling must also drop the queued delivery, and a
        // later broadcast to a type the listener had joined must miss it.
        center.unregister(listener);
        center.broadcast(MessageType.SWITCH_PAGE, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, listener.got.size());
        assertTrue(!center.isRegistered(MessageType.POP_PAGE, listener));
    }
}
