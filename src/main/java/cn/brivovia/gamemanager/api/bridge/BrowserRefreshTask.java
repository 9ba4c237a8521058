/*
 * Runnable that refreshes the given web view by casting it to BrowserTab; any other WebView type
 * fails with ClassCastException.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.webkit.WebView;

import cn.brivovia.gamemanager.system.browser.BrowserTab;

final class BrowserRefreshTask implements Runnable {

	final WebView webView;

	BrowserRefreshTask(WebView wv) {
		this.webView = wv;
	}

	public void run() {
		((BrowserTab) webView).refresh();
	}
}
