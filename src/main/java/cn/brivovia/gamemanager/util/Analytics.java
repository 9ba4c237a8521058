/*
 * Builds intents that bring MainActivity forward with the "request_jump_to_page" request and
 * either a page id ordinal plus url or a page name plus JSON params, started from the application
 * object. Search goes a different way: it posts a page switch message to the running screen
 * instead of starting an activity.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.Intent;

import cn.brivovia.gamemanager.activity.MainActivity;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.page.PageId;

import org.json.JSONObject;

/**
 * Where the page templates are, and the way in to a page from outside the main screen (an
 * intent to MainActivity with request_jump_to_page).
 */
public class Analytics {

    /** The templates' root as a URL ("file://" + the app's web root path), without a trailing slash. */
    public static String getBaseUrl(Context context) {
        // Pages are addressed by appending "/" and a file name, as onSearchClick does.
        return "file://" + BrivoViaClientApplication.getInstance().getWebRootPath();
    }

    /** Opens the page with the given id, handing it the url. */
    public static void openPage(PageId pageId, String url) {
        Intent intent = jumpIntent();
        // The enum's ordinal is sent, so the receiver must map it back with the same PageId order;
        // reordering the enum changes which page opens.
        intent.putExtra("page_id", pageId.ordinal());
        intent.putExtra("url", url);
        BrivoViaClientApplication.getInstance().startActivity(intent);
    }

    /** Opens the page of the given name (as AppHelper.dispatchPageSwitch knows them) with its params. */
    public static void openPage(String pageName, JSONObject params) {
        Intent intent = jumpIntent();
        intent.putExtra("page_type", pageName);
        // Without params no "params" extra is added at all, not an empty one.
        if (params != null) {
            intent.putExtra("params", params.toString());
        }
        BrivoViaClientApplication.getInstance().startActivity(intent);
    }

    /** A page's search button: opens the search page. */
    public static void onSearchClick() {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        // Sent in UI mode as SWITCH_PAGE to the already running screen, with an empty keyword in
        // the query.
        app.getMessageCenter().send(MessageType.SWITCH_PAGE,
                new PageMessage(PageId.PAGE_ID_SEARCH_VIEW, getBaseUrl(app) + "/search.html?keyword="), MessageCenter.MODE_UI);
    }

    private static Intent jumpIntent() {
        Intent intent = new Intent(BrivoViaClientApplication.getInstance(), MainActivity.class);
        // NEW_TASK is required because the start comes from the application context rather than an
        // activity. SINGLE_TOP reuses a MainActivity already on top, handing it the intent through
        // onNewIntent, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("request", "request_jump_to_page");
        return intent;
    }
}
