/*
 * The constructors call initialize, which adds the script channel and registers the tab for EVENTS
 * with MessageCenter only once; destroy unregisters the same list. onMessage turns those events
 * into JsBridge calls on the page. Channel moves each script call onto the main thread.
 * onScrollChanged raises page_scroll_bottom once each time the page reaches its bottom. The
 * console log switch is static, so it is shared by all tabs.
 */
package cn.brivovia.gamemanager.system.browser;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cn.brivovia.gamemanager.api.bridge.JsBridgeHelper;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.browser.client.BrowserWebViewClient;
import cn.brivovia.gamemanager.system.browser.config.BrowserConfig;
import cn.brivovia.gamemanager.util.AppHelper;

import org.json.JSONObject;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The app's web view. Its page's script calls native code through the channel
 * window.&lt;BrowserConfig.bridgeName&gt;.invokeNativeMethod(json), and gets the JSBridge events
 * (webview_init, page_scroll_bottom, package/gift/follow state changes, config_changed, and the
 * events a page's script triggers with triggerEvent). A script can switch the pages' console log
 * to Logger and turn touch scrolling of its own view off and on.
 */
public class BrowserTab extends WebView implements MessageListener {

    /**
     * initialize registers exactly this list and destroy unregisters exactly this list, so a type
     * added here is handled in both places.
     */
    private static final MessageType[] EVENTS = {MessageType.WEBVIEW_PKG_STATES_CHANGE,
            MessageType.GIFT_STATE_CHANGE, MessageType.FOLLOW_STATE_CHANGE, MessageType.SETTINGS_CHANGED,
            MessageType.WEBVIEW_EVENT_TRIGGERED, MessageType.SWITCH_WEBVIEW_CONSOLE_LOG,
            MessageType.WEBVIEW_EVENT_SET_ENABLE_TOUCH_SCROLL_FOR_WEBVIEW};

    /** Page console messages go to Logger while this is on (switchWebViewConsoleLog). */
    private static volatile boolean consoleLog;

    /**
     * Copied from the config on each initialize; setHitPageBottomThreshold can change it
     * afterwards.
     */
    private int hitPageBottomThreshold;
    /**
     * Holds whether the last scroll position was at the bottom. page_scroll_bottom fires only when
     * this changes from false to true.
     */
    private boolean bottomNotified;
    /**
     * Set once by destroy; from then on onMessage ignores all events.
     */
    private boolean destroyed;
    /**
     * Guards the one-time setup, so calling initialize again only reapplies the clients and the
     * threshold.
     */
    private boolean initialized;
    /**
     * Turned off and on by the touch-scroll event that this tab itself sent.
     */
    private boolean touchScrollEnabled = true;

    /** With initialize false the caller calls initialize(client, config) before loading. */
    public BrowserTab(Context context, boolean initialize) {
        super(context);
        if (initialize) {
            initialize(new BrowserWebViewClient(), BrowserConfig.getDefault());
        }
    }

    public BrowserTab(Context context, WebViewClient client, BrowserConfig config) {
        super(context);
        initialize(client, config);
    }

    public void initialize(WebViewClient client, BrowserConfig config) {
        AppHelper.configureWebView(this);
        setWebViewClient(client);
        setWebChromeClient(new ConsoleClient());
        hitPageBottomThreshold = config.hitPageBottomThreshold;
        // The guard keeps a second initialize from adding another channel or another set of
        // registrations.
        if (!initialized) {
            initialized = true;
            addJavascriptInterface(new Channel(this), config.bridgeName);
            MessageCenter center = BrivoViaClientApplication.getInstance().getMessageCenter();
            for (MessageType type : EVENTS) {
                center.register(type, this);
            }
        }
    }

    /** True for the app's own web views, whose links and openWindow calls go through the URL-direct rules. */
    public static boolean isInBrowserTab(WebView view) {
        // Returns false for a null view, as well as for any WebView that is not a BrowserTab.
        return view instanceof BrowserTab;
    }

    public void load(String url) {
        loadUrl(url);
    }

    public void refresh() {
        reload();
    }

    public void setHitPageBottomThreshold(int threshold) {
        hitPageBottomThreshold = threshold;
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public void destroy() {
        // The flag makes unregistering run only once, even if destroy is called twice.
        // super.destroy runs on every call.
        if (!destroyed) {
            destroyed = true;
            MessageCenter center = BrivoViaClientApplication.getInstance().getMessageCenter();
            for (MessageType type : EVENTS) {
                center.unregister(type, this);
            }
        }
        super.destroy();
    }

    /** With touch scrolling off (setEnableTouchScrollForWebView) moves are taken without scrolling. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only moves are swallowed. Down and up events still reach the WebView, so taps and links
        // keep working while scrolling is off.
        if (!touchScrollEnabled && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // getContentHeight is in CSS pixels; multiplying by density puts it in the same screen
        // pixels as t and getHeight. Example: content 1000 at density 2 gives 2000 px.
        float contentBottom = getContentHeight() * getResources().getDisplayMetrics().density;
        // Example: t 1300, height 600, content 2000 and threshold 100 give 1900 >= 1900, so the
        // view counts as at the bottom.
        boolean atBottom = t + getHeight() >= contentBottom - hitPageBottomThreshold;
        if (atBottom && !bottomNotified) {
            JsBridgeHelper.notifyPageScrollBottom(this);
        }
        // The value is stored on every scroll, so scrolling back up re-arms the notification.
        bottomNotified = atBottom;
    }

    /** The events come on the main thread (MessageCenter posts them there). */
    @Override
    public void onMessage(Message msg) {
        // A null payload is dropped for every type, which also keeps the casts and Boolean
        // unboxing below from failing on null.
        if (destroyed || msg.data == null) {
            return;
        }
        if (msg.type == MessageType.WEBVIEW_PKG_STATES_CHANGE) {
            Bundle b = (Bundle) msg.data;
            JsBridgeHelper.notifyPackageStateChanged(this, b.getInt("gameId"), b.getString("pkgName"),
                    b.getString("state"), b.getString("data"));
        } else if (msg.type == MessageType.GIFT_STATE_CHANGE) {
            JsBridgeHelper.notifyGiftStateChanged(this, msg.data.toString());
        } else if (msg.type == MessageType.FOLLOW_STATE_CHANGE) {
            JsBridgeHelper.notifyFollowStateChanged(this, msg.data.toString());
        } else if (msg.type == MessageType.SETTINGS_CHANGED) {
            JsBridgeHelper.notifyConfigChanged(this, msg.data.toString());
        } else if (msg.type == MessageType.WEBVIEW_EVENT_TRIGGERED) {
            JSONObject event = (JSONObject) msg.data;
            Object data = event.opt("data");
            // A String payload is JSON-quoted so that the script receives a string literal. Other
            // payloads go as their toString, for example a JSONObject as its JSON text, and a
            // missing data field goes as null.
            JsBridgeHelper.fireJsEvent(this, event.optString("name"),
                    data instanceof String ? JSONObject.quote((String) data) : data == null ? null : data.toString(), true);
        } else if (msg.type == MessageType.SWITCH_WEBVIEW_CONSOLE_LOG) {
            // The field is static, so this switch affects console logging for every tab.
            consoleLog = (Boolean) msg.data;
        } else if (msg.sender == this) { // WEBVIEW_EVENT_SET_ENABLE_TOUCH_SCROLL_FOR_WEBVIEW
            touchScrollEnabled = (Boolean) msg.data;
        }
    }

    /** Logs the page's console messages while the console log is on. */
    static class ConsoleClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage message) {
            if (consoleLog) {
                Logger.debug("console: " + message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
            }
            // Returning true marks every message as handled, whether it was logged or not, so the
            // WebView's default console output is suppressed.
            return true;
        }
    }

    /** The object the page's script calls; the bridge runs on the UI thread and its string goes back. */
    public static class Channel {
        private final BrowserTab tab;

        Channel(BrowserTab tab) {
            this.tab = tab;
        }

        @JavascriptInterface
        public String invokeNativeMethod(final String json) {
            // On the main thread the bridge is called directly; posting a task to this same looper
            // and waiting for it would never finish.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                return JsBridgeHelper.invokeNativeMethod(tab, json);
            }
            // JavascriptInterface methods run on a WebView background thread. The call is wrapped
            // in a task and posted to the main thread, and this thread waits for the result.
            FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
                public String call() {
                    return JsBridgeHelper.invokeNativeMethod(tab, json);
                }
            });
            new Handler(Looper.getMainLooper()).post(task);
            try {
                // get has no timeout, so the script stays blocked until the main thread has run
                // the task.
                return task.get();
            } catch (Exception e) {
                // Any failure, including an exception from the bridge or an interrupt, reaches the
                // script as an empty string.
                return "";
            }
        }
    }
}
