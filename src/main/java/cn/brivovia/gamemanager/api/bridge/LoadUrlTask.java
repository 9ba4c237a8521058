package cn.brivovia.gamemanager.api.bridge;

import cn.brivovia.gamemanager.system.browser.BrowserTab;

/**
 * A Runnable that passes a prepared javascript: URL to the tab's loadUrl, so that executeJs can
 * run it on the main thread from another thread.
 */
final class LoadUrlTask implements Runnable {
    final BrowserTab tab;
    final String script;

    LoadUrlTask(BrowserTab tab, String script) {
        this.tab = tab;
        this.script = script;
    }

    public void run() {
        tab.loadUrl(script);
    }
}
