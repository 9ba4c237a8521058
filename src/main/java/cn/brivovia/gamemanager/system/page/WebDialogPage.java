/*
 * The constructor keeps the owner, callback id and url from the parameters. onLoad loads that url
 * whatever argument it gets. setResult stores a value, and onDetach passes it to the owner's
 * script callback before the base detach runs.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.api.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.api.bridge.JsBridgeHelper;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gameqq.R;

import java.util.HashMap;
import java.util.Map;

/**
 * A web page laid over the page that opened it (script openWindow with target "blank"). When it
 * closes, its result goes back to the opener's script callback.
 */
public class WebDialogPage extends BaseWebViewPage {
    private final Object owner;
    private final Object callbackId;
    private final Object url;
    private Object result;

    public WebDialogPage(Context context, HashMap<String, String> params) {
        super(context, R.layout.web_dialog_page);
        pageType = PageType.TYPE_DIALOG;
        // The sender puts the owner web view and the options object in this map too.
        Map raw = params == null ? new HashMap() : params;
        // Kept as plain Objects, because the map can carry values that are not strings.
        owner = raw.get("owner");
        callbackId = raw.get("callbackId");
        url = raw.get("url");
    }

    /** The page's argument is the map it was built from: it loads the map's url. */
    @Override
    public void onLoad(Object args) {
        // Ignores args and loads the stored url.
        super.onLoad(url);
    }

    /** The value handed back to the opener, set by POP_PAGE (the script's closeWindow data). */
    public void setResult(Object result) {
        this.result = result;
    }

    @Override
    public void onDetach() {
        // No callback is sent when the id is missing or the owner is not a BrowserTab. The result
        // is null if setResult never ran.
        if (callbackId != null && owner instanceof BrowserTab) {
            JsBridgeHelper.sendJsCallback((BrowserTab) owner, String.valueOf(callbackId),
                    BrivoViaClientJSBridge.genCallbackJson(true, "", result));
        }
        super.onDetach();
    }
}
