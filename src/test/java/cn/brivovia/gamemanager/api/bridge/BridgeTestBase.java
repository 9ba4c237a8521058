/*
 * After StubServerTestBase starts the server, this setup takes the app's preloaded tab and offers
 * helpers that drive the native channel and watch what comes back. A test uses call() to invoke a
 * method as the page's script would. It then uses js() or callback() to pick the matching script
 * out of those PageScriptShadow recorded. For message-center traffic, it calls listen() before the
 * action and awaitMessage() after it.
 */
package cn.brivovia.gamemanager.api.bridge;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.brivovia.gamemanager.activity.StubServerTestBase;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.browser.BrowserTab;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.json.JSONObject;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/**
 * The host part of the bridge tests: the app with its preloaded index page tab, the stub server
 * as its server, and a page script that calls window.BrivoViaNative.invokeNativeMethod(json) and
 * reads what native code runs in the page ("javascript:..." loads).
 */
@Config(shadows = PageScriptShadow.class)
public abstract class BridgeTestBase extends StubServerTestBase {

    protected String base;
    protected BrowserTab tab;
    /**
     * Copy-on-write, so awaitMessage can iterate it while a listener adds to it.
     */
    protected final List<Message> messages = new CopyOnWriteArrayList<Message>();

    @Before
    public void startApp() throws Exception {
        base = server.getBaseUrl();
        // Lets work queued on the main looper run before app.browserTab is read.
        shadowOf(Looper.getMainLooper()).idle();
        tab = app.browserTab;
    }

    /** What the page's script gets back from the native channel. */
    protected String call(String method, String args) {
        // With method getEnv and args {"key":"uuid"} the sent text is
        // {"clz":"BrivoViaClient","method":"getEnv","args":{"key":"uuid"}}; null args leaves out
        // the args field, and args goes in unquoted, so it must already be JSON text.
        String json = "{\"clz\":\"BrivoViaClient\",\"method\":\"" + method + "\"" + (args == null ? "" : ",\"args\":" + args) + "}";
        return call(json);
    }

    protected String call(String json) {
        BrowserTab.Channel channel = (BrowserTab.Channel) shadowOf(tab).getJavascriptInterface("BrivoViaNative");
        return channel.invokeNativeMethod(json);
    }

    /** Waits for the page to be sent a script containing marker, and takes it. */
    protected String js(String marker) throws InterruptedException {
        PageScriptShadow page = Shadow.extract(tab);
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String script : page.scripts) {
                if (script.contains(marker)) {
                    // Removing the match means a later wait for the same marker needs a newly sent
                    // script.
                    page.scripts.remove(script);
                    return script;
                }
            }
            Thread.sleep(10);
        }
        fail("no script with " + marker + " in " + page.scripts);
        return null;
    }

    /** The JSON argument of JSBridge.onCallback(id, {...}) sent to the page. */
    protected JSONObject callback(String callbackId) throws Exception {
        String url = js("JSBridge.onCallback(" + callbackId + ",");
        // Keeps the text after the first comma and drops the last character, the call's closing
        // parenthesis.
        return new JSONObject(url.substring(url.indexOf(',') + 1, url.length() - 1));
    }

    protected void listen(MessageType type) {
        app.getMessageCenter().register(type, new MessageListener() {
            public void onMessage(Message msg) {
                messages.add(msg);
            }
        });
    }

    protected Message awaitMessage(MessageType type) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Message m : messages) {
                // Returns the first message of that type in the list, so tests clear messages
                // before waiting for a second one.
                if (m.type == type) {
                    return m;
                }
            }
            Thread.sleep(10);
        }
        fail("no message " + type);
        return null;
    }
}
