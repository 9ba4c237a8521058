/*
 * Dispatches page calls into static native methods by reflection and builds the javascript:
 * strings that carry callbacks and events back to the page. invokeNativeMethod parses the request
 * JSON, resolves the class through a fixed alias table and caches the Class and Method it finds.
 * The string it returns to the page is never null. The outbound helpers all end in executeJs,
 * which either loads the script at once or posts a LoadUrlTask to the main thread. The caches are
 * plain HashMaps with no locking.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.text.TextUtils;
import android.webkit.WebView;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.util.IoUtils;

import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONObject;

public class JsBridgeHelper {

    /**
     * Maps the alias the page uses to a fully qualified class name. An alias missing here makes
     * Class.forName fail, and the call returns an empty string.
     */
    private static final HashMap classNameMap = new HashMap(2);

    static {
        classNameMap.put("BrivoViaClient", "cn.brivovia.gamemanager.api.bridge.BrivoViaClientJSBridge");
        classNameMap.put("XMLHttpRequest", "cn.brivovia.gamemanager.api.bridge.xhr.XMLHttpRequestDispatcher");

    }

    /**
     * Maps an alias to its resolved Class, filled on first use.
     */
    private static final HashMap classCache = new HashMap();

    /**
     * Keyed by method name alone, so one entry is shared by every class alias that uses the same
     * method name.
     */
    private static final HashMap methodCache = new HashMap();

    public static String invokeNativeMethod(WebView webView, String jsonFormat) {

        // An empty request yields an empty result without being parsed.
        if (!"".equals(jsonFormat)) {
            BridgeRequest br = new BridgeRequest(jsonFormat);
            try {
                String className = br.getClazz();
                Class cls = (Class) classCache.get(className);
                if (cls == null) {
                    cls = Class.forName((String) classNameMap.get(className));
                    classCache.put(className, cls);
                }

                String methodName = br.getMethod();
                Method method = (Method) methodCache.get(methodName);
                if (method == null) {
                    Class[] withArgs = new Class[]{WebView.class, JSONObject.class};
                    Class[] withoutArgs = new Class[]{WebView.class};
                    // a method has one of the two forms: the other is used when the call has or lacks args
                    try {
                        // The signature matching whether args are present is tried first, then the
                        // other. For example, a call with args to a method taking only WebView
                        // falls back to the one-parameter form. If neither exists, the second
                        // NoSuchMethodException goes to the outer catch.
                        method = cls.getMethod(methodName, br.getArgs() != null ? withArgs : withoutArgs);
                    } catch (NoSuchMethodException e) {
                        method = cls.getMethod(methodName, br.getArgs() != null ? withoutArgs : withArgs);
                    }
                    methodCache.put(methodName, method);
                }

                String result = null;
                // The target methods are static, hence the null receiver. Args are passed only to
                // the two-parameter form.
                if (method.getParameterTypes().length == 2) {
                    result = (String) method.invoke(null, new Object[]{webView, br.getArgs()});
                } else {
                    result = (String) method.invoke(null, new Object[]{webView});
                }

                // result不能为null
                if (result == null) {
                    result = "";
                }
                return result;
            } catch (Exception e) {
                // Any failure in parsing, lookup, invocation or the String cast is logged and ends
                // in an empty string.
                Logger.error("ERROR JS call " + br.getClazz() + "::" + br.getMethod());
                e.printStackTrace();
            }
        }
        return "";
    }

    public static void callJsFunctionWithArg(BrowserTab webView,
                                             String jsFunctionName, String argJson, boolean onUI) {
        StringBuilder sb = IoUtils.obtainStringBuilder();
        sb.append(jsFunctionName).append('(');
        if (argJson != null) {
            sb.append(argJson);
        }
        sb.append(')');
        executeJs(webView, sb.toString(), onUI);
    }

    public static void executeJs(BrowserTab webView, String js, boolean onUI) {
        if (webView != null) {
            // The prefix makes loadUrl run the text as script in the page.
            js = "javascript:" + js;
            if (onUI) {
                webView.loadUrl(js);
            } else {
                // Off the UI thread, the load is posted to the main thread instead of being called
                // directly.
                AppExecutor.postToMain(new LoadUrlTask(webView, js));
            }
        }
    }

    public static void sendJsCallback(BrowserTab webView, String callbackId,
                                      JSONObject result) {
        StringBuilder sb = IoUtils.obtainStringBuilder();
        sb.append("JSBridge.onCallback(");
        // Produces e.g. JSBridge.onCallback(42,{...}) or JSBridge.onCallback("cb1",{...}). result
        // must be non-null, and the script is always posted to the main thread.
        sb.append(callbackIdLiteral(callbackId)).append(',').append(result.toString()).append(')');
        executeJs(webView, sb.toString(), false);
    }

    private static String callbackIdLiteral(String callbackId) {
        if (callbackId == null) {
            return "null";
        }
        // Digit-only ids go in as bare numbers, so 42 stays 42. Anything else, including an empty
        // string, is JSON-quoted, and null becomes the JS literal null.
        if (callbackId.length() > 0 && TextUtils.isDigitsOnly(callbackId)) {
            return callbackId;
        }
        return JSONObject.quote(callbackId);
    }

    public static void notifyPackageStateChanged(BrowserTab webView, int gameId,
                                                 String pkgName, String status, String packageInfo) {
        try {
            JSONObject args = new JSONObject();
            args.put("gameId", gameId);
            args.put("pkgName", pkgName);
            args.put("state", status);
            args.put("data", packageInfo);

            final StringBuilder sb = IoUtils.obtainStringBuilder();
            // The guard skips the call when JSBridge or its onEvent is falsy. packageInfo is
            // stored as a string value, not as nested JSON.
            sb.append("if(JSBridge && JSBridge.onEvent) JSBridge.onEvent('")
                    .append("package_state_changed");
            sb.append("', ").append(args).append(')');

            executeJs(webView, sb.toString(), false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void fireJsEvent(BrowserTab webView, String eventName, String args, boolean fromUiThread) {
        // args is spliced in raw as a JS expression, so it must already be valid JSON or a JS
        // literal. Null or empty args drop the second argument.
        if (TextUtils.isEmpty(args)) {
            executeJs(webView, "if(JSBridge && JSBridge.onEvent) JSBridge.onEvent('" + eventName + "')", fromUiThread);
        } else {
            executeJs(webView, "if(JSBridge && JSBridge.onEvent) JSBridge.onEvent('" + eventName + "'," + args + ")", fromUiThread);
        }
    }

    /**
     * These wrappers fix each event's name and thread mode. The scroll, init and gift events load
     * directly on the UI thread, while the config and follow events are posted.
     */
    public static void notifyPageScrollBottom(BrowserTab webView) {
        fireJsEvent(webView, "page_scroll_bottom", null, true);
    }

    public static void notifyConfigChanged(BrowserTab webView, String config) {
        fireJsEvent(webView, "config_changed", config, false);
    }

    public static void notifyWebViewInit(BrowserTab webView) {
        fireJsEvent(webView, "webview_init", null, true);
    }

    public static void notifyGiftStateChanged(BrowserTab webView, String gift) {
        fireJsEvent(webView, "gift_state_changed", gift, true);
    }

    public static void notifyFollowStateChanged(BrowserTab webView, String follow) {
        fireJsEvent(webView, "follow_state_changed", follow, false);
    }
}
