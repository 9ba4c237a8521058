/*
 * Routes a page's XMLHttpRequest calls to native XhrRequest objects, kept in one table per web
 * view and keyed by the page's numeric id. open must come first, because it creates and registers
 * the object. Every later call looks the object up and silently does nothing when the id is
 * unknown. The outer map is weakly keyed by web view, so a discarded view's entries can be
 * collected. A per-view map that becomes empty is removed.
 */
package cn.brivovia.gamemanager.api.bridge.xhr;

import android.webkit.WebView;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * The native side of a page's XMLHttpRequest (clz "XMLHttpRequest"): one XhrRequest per id and
 * web view, from open until its answer is sent (XMLHttpRequest.setProperties) or it is aborted.
 * args: open {id, method, url, async?, userName?, password?, headers?}; setHeader {id, key, value};
 * send {id}; sendPostData {id, data}; abort {id}.
 */
public class XMLHttpRequestDispatcher {

    /**
     * All access goes through synchronized(requests), because neither WeakHashMap nor the inner
     * HashMaps is thread-safe.
     */
    private static final Map<WebView, Map<Integer, XhrRequest>> requests = new WeakHashMap<WebView, Map<Integer, XhrRequest>>();

    private static XhrRequest get(WebView view, JSONObject args) {
        synchronized (requests) {
            Map<Integer, XhrRequest> map = requests.get(view);
            // A missing id becomes -1, which matches only a request that was also opened without
            // an id.
            return map == null ? null : map.get(args.optInt("id", -1));
        }
    }

    public static void open(WebView view, JSONObject args) {
        int id = args.optInt("id", -1);
        String url = args.optString("url", "");
        XhrRequest xhr = new XhrRequest(id, url);
        synchronized (requests) {
            Map<Integer, XhrRequest> map = requests.get(view);
            if (map == null) {
                map = new HashMap<Integer, XhrRequest>();
                requests.put(view, map);
            }
            // Registered before xhr.open runs. An open with a reused id replaces the older request
            // in the map without aborting it.
            map.put(id, xhr);
        }
        // Defaults are method GET and async true. userName, password and headers are passed as
        // null unless the page sent that key.
        xhr.open(view, args.optString("method", "GET"), url, args.optBoolean("async", true),
                args.has("userName") ? args.optString("userName") : null,
                args.has("password") ? args.optString("password") : null,
                args.has("headers") ? args.optString("headers") : null);
    }

    public static void setHeader(WebView view, JSONObject args) {
        XhrRequest xhr = get(view, args);
        // The header is skipped while xhr.request is null.
        if (xhr != null && xhr.request != null) {
            String key = args.optString("key");
            String value = args.optString("value");
            xhr.setHeader(key, value);
            // A Content-Type header, matched case-insensitively, also sets the charset from the
            // header's value.
            if ("Content-Type".equalsIgnoreCase(key)) {
                xhr.setCharset(value);
            }
        }
    }

    public static void send(WebView view, JSONObject args) {
        XhrRequest xhr = get(view, args);
        if (xhr != null) {
            xhr.send(view);
        }
    }

    public static void sendPostData(WebView view, JSONObject args) {
        XhrRequest xhr = get(view, args);
        if (xhr != null) {
            xhr.sendPostData(view, args.optString("data", ""));
        }
    }

    public static void abort(WebView view, JSONObject args) {
        XhrRequest xhr = get(view, args);
        if (xhr != null) {
            // abort is called only when a request object exists, but the entry is freed in either
            // case.
            if (xhr.request != null) {
                xhr.abort();
            }
            freeXMLHttpRequestObject(view, xhr.id);
        }
    }

    /**
     * Drops one id. Removing a view's last id also removes that view's map, so no empty maps are
     * kept.
     */
    public static void freeXMLHttpRequestObject(WebView view, int id) {
        synchronized (requests) {
            Map<Integer, XhrRequest> map = requests.get(view);
            if (map != null) {
                map.remove(id);
                if (map.isEmpty()) {
                    requests.remove(view);
                }
            }
        }
    }
}
