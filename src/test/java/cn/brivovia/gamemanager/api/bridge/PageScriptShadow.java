/*
 * Robolectric shadow for WebView that diverts every javascript: URL into a shared list instead of
 * loading it, so tests can read the scripts a page was sent, while all other URLs still go through
 * the ordinary ShadowWebView path.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The page's script engine for the tests: keeps every "javascript:" load; as on a device, it does not change the page URL. */
@Implements(WebView.class)
public class PageScriptShadow extends ShadowWebView {

    public final List<String> scripts = new CopyOnWriteArrayList<String>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) {
            scripts.add(url);
        } else {
            super.loadUrl(url);
        }
    }
}
