/*
 * Plain holder of defaults. getDefault returns a new instance on every call, so changing one tab's
 * config never affects another's.
 */
package cn.brivovia.gamemanager.system.browser.config;

/**
 * Settings a BrowserTab is initialized with.
 */
public class BrowserConfig {

    /** Name under which the page's script finds the native channel (window.BrivoViaNative). */
    public String bridgeName = "BrivoViaNative";

    /** Distance in px from the page bottom at which page_scroll_bottom fires. */
    public int hitPageBottomThreshold = 0;

    public static BrowserConfig getDefault() {
        return new BrowserConfig();
    }
}
