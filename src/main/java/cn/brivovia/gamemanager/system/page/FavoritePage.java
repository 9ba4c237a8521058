/*
 * Loads the cache entries once, and from then on edits the in-memory list from FAVORITE_ADD and
 * FAVORITE_REMOVE messages instead of reloading. Its own remove button only deletes the database
 * row, shows a toast and broadcasts FAVORITE_REMOVE; the list itself changes only in onMessage,
 * the same path the detail page's messages take. A row tap opens the game's detail page.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.CacheEntry;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的收藏 (PAGE_ID_FAVORITE): the favourite games of the CacheTable, newest first. A row opens
 * the game's detail page; its button removes the favourite. Follows FAVORITE_ADD (CacheEntry) and
 * FAVORITE_REMOVE (Integer game id), which the detail page sends.
 */
public class FavoritePage extends NativeListPage {

    public FavoritePage(Context context) {
        super(context, R.string.native_favorite_title);
        messageCenter.register(MessageType.FAVORITE_ADD, this);
        messageCenter.register(MessageType.FAVORITE_REMOVE, this);
        reload();
    }

    @Override
    protected List<?> loadItems() {
        return hostContext.getDataManager().getCacheEntries();
    }

    @Override
    protected void bindRow(Object item, Row row) {
        CacheEntry entry = (CacheEntry) item;
        showIcon(row.icon, entry.localIconPath);
        row.title.setText(entry.gameName);
        row.info.setText("V" + entry.versionName + "  " + IoUtils.formatFileSize(entry.fileSize));
        row.action.setText(R.string.native_favorite_remove);
    }

    @Override
    protected void onAction(Object item) {
        int gameId = ((CacheEntry) item).gameId;
        hostContext.getDataManager().deleteCacheEntry(gameId);
        hostContext.showToast("取消成功!");
        messageCenter.send(MessageType.FAVORITE_REMOVE, gameId, MessageCenter.MODE_UI);
    }

    @Override
    protected void onRowClick(Object item) {
        try {
            // Opens the game_detail page with a JSON argument that holds only the game id.
            AppHelper.dispatchPageSwitch("game_detail", new JSONObject().put("gameId", ((CacheEntry) item).gameId), null);
        } catch (JSONException e) {
        }
    }

    private void removeEntry(int gameId) {
        // Removes every entry with that id, not just the first, so no duplicate of the game
        // survives.
        for (Iterator<Object> it = items.iterator(); it.hasNext();) {
            if (((CacheEntry) it.next()).gameId == gameId) {
                it.remove();
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.type == MessageType.FAVORITE_ADD) {
            CacheEntry entry = (CacheEntry) msg.data;
            // Removing first keeps one entry per game: adding game 7 again moves it to the top
            // instead of listing it twice.
            removeEntry(entry.gameId);
            items.add(0, entry);
        } else if (msg.type == MessageType.FAVORITE_REMOVE) {
            // The message data is unboxed, so it must be an Integer game id.
            removeEntry((Integer) msg.data);
        }
        // Every handled message redraws the list, even when no entry matched.
        refresh();
    }
}
