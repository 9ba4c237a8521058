/*
 * Checks AssistantActivity against the stub server. It opens the assistant for a game id, waits
 * for its content view to show, and walks the view tree with collect to count group views and
 * article buttons. One test covers loading, opening an article, the cached reload and leaving out
 * entries without an article id. The other covers the offline view and the reload button.
 */
package cn.brivovia.gamemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.brivovia.gamemanager.system.ui.AssistantItemView;
import cn.brivovia.gamemanager.system.ui.ListViewItemButton;
import cn.brivovia.gameqq.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssistantActivityTest extends StubServerTestBase {

    /** Opens the assistant for a game; its content loads once the panel has slid in. */
    private AssistantActivity open(String gameId) {
        // The game is chosen only through the gameId extra, and it also appears in the request
        // query and the cache key.
        Intent intent = new Intent(app, AssistantActivity.class).putExtra("gameId", gameId);
        return Robolectric.buildActivity(AssistantActivity.class, intent).setup().get();
    }

    /**
     * Collects depth-first, including v itself, so the views come back in on-screen tree order.
     */
    private static void collect(View v, Class<?> type, List<View> out) {
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    @Test
    public void showsTheGameGroupsAndArticlesFromTheServer() throws Exception {
        final AssistantActivity activity = open("1001");
        waitFor(() -> activity.contentView.getVisibility() == View.VISIBLE);
        // The regex cuts the query down to its gameId=digits part, so other parameters and their
        // order do not affect the check.
        assertEquals("gameId=1001", server.received("/tclient/assistant.html").get(0).query.replaceAll(".*(gameId=\\d+).*", "$1"));

        List<View> groups = new ArrayList<View>();
        collect(activity.menuLayout, AssistantItemView.class, groups);
        // The stub's reply for 1001 gives two groups holding three article buttons between them.
        assertEquals(2, groups.size());
        List<View> articles = new ArrayList<View>();
        collect(activity.menuLayout, ListViewItemButton.class, articles);
        assertEquals(3, articles.size());
        assertEquals("职业选择", ((TextView) articles.get(0)).getText().toString());

        // An article opens in the assistant's web page.
        articles.get(0).performClick();
        // Clicking an article creates articlePage, and its first WebView holds the article URL.
        assertNotNull(activity.articlePage);
        List<View> webViews = new ArrayList<View>();
        collect(activity.articlePage.getView(), WebView.class, webViews);
        String url = shadowOf((WebView) webViews.get(0)).getLastLoadedUrl();
        // The URL must carry the article id 5001 and the game id as a3.
        assertTrue(url, url.contains("/article/detail.html?id=5001&action=detail_news") && url.contains("a3=1001"));

        // Opened again within the hour: the cached content, no second request.
        final AssistantActivity again = open("1001");
        waitFor(() -> again.contentView.getVisibility() == View.VISIBLE);
        // The request count stays at 1, so the second open was served from the timed cache.
        assertEquals(1, server.received("/tclient/assistant.html").size());

        // An entry without its article id is left out; the others still show.
        app.getTimedCache().put("assistant_key_prefix=1003", "{\"groupType\":0,\"strategy\":[{\"type\":\"攻略\","
                + "\"level\":[{\"name\":\"无编号\"},{\"article\":\"5009\",\"name\":\"连招\"}]}]}", 3600);
        final AssistantActivity partial = open("1003");
        waitFor(() -> partial.contentView.getVisibility() == View.VISIBLE);
        articles.clear();
        collect(partial.menuLayout, ListViewItemButton.class, articles);
        // The level without an article field is dropped and only the one with article 5009 shows.
        assertEquals(1, articles.size());
        assertEquals("连招", ((TextView) articles.get(0)).getText().toString());
    }

    @Test
    public void withoutNetworkShowsTheOfflineViewAndReloads() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network makes the app treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        final AssistantActivity activity = open("1002");
        waitFor(() -> activity.noNetworkLayout.getVisibility() == View.VISIBLE);
        // Offline, the activity shows the no-network layout without sending any request.
        assertEquals(0, server.received("/tclient/assistant.html").size());

        shadowOf(cm).setActiveNetworkInfo(online);
        // Reload runs only after the network is back, so this click triggers the first request for
        // 1002.
        activity.findViewById(R.id.btnReload).performClick();
        waitFor(() -> activity.contentView.getVisibility() == View.VISIBLE);
        // A game with a single group gets the plain strategy list (groupType 0).
        List<View> articles = new ArrayList<View>();
        collect(activity.menuLayout, ListViewItemButton.class, articles);
        // The stub's reply for 1002 has a single group, which is shown as a plain list of one
        // article.
        assertEquals("二段跳", ((TextView) articles.get(0)).getText().toString());
        assertEquals(1, articles.size());
    }
}
