/*
 * Shows the games the user follows, with a button to stop following each one. loadItems reads
 * FollowManager on NativeListPage's worker thread. Registering for FOLLOW_STATE_CHANGE lets the
 * base onMessage reload the list whenever any page reports a follow change. onAction removes the
 * row locally and then broadcasts the change, and onRowClick opens the game's detail page.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.monitor.FollowManager;
import cn.brivovia.gamemanager.system.pojo.InterestedGame;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gameqq.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我关注的游戏 (PAGE_ID_MY_INSTERESTED_GAME): FollowManager's followed games. A row opens the
 * game's detail page; its button unfollows it, telling the pages with FOLLOW_STATE_CHANGE as the
 * script's unfollow does. A follow change made elsewhere reloads the list.
 */
public class MyInterestedGamePage extends NativeListPage {

    public MyInterestedGamePage(Context context) {
        super(context, R.string.native_interested_title);
        messageCenter.register(MessageType.FOLLOW_STATE_CHANGE, this);
        reload();
    }

    @Override
    protected List<?> loadItems() {
        return FollowManager.getInstance().getInterestedGames();
    }

    @Override
    protected void bindRow(Object item, Row row) {
        InterestedGame game = (InterestedGame) item;
        row.icon.setImageBitmap(AppHelper.loadGameIcon(context, game.iconUrl, String.valueOf(game.gameId), true));
        row.title.setText(game.gameName);
        row.info.setText(game.summary);
        row.action.setText(R.string.native_interested_remove);
    }

    @Override
    protected void onAction(Object item) {
        InterestedGame game = (InterestedGame) item;
        boolean deleted = FollowManager.getInstance().deleteInterestedGame(context, game.gameId);
        // Nothing changes on screen unless FollowManager reports the game was deleted.
        if (deleted) {
            // This removes from the page's own copy of the rows, and refresh redraws without
            // waiting for a reload.
            items.remove(item);
            refresh();
            try {
                JSONObject json = new JSONObject();
                json.put("gameId", game.gameId);
                json.put("pkgName", game.pkgName);
                // The broadcast carries the gameId, the package name and state false, meaning no
                // longer followed.
                json.put("state", false);
                messageCenter.send(MessageType.FOLLOW_STATE_CHANGE, json, MessageCenter.MODE_UI);
            } catch (JSONException e) {
            }
        }
    }

    @Override
    protected void onRowClick(Object item) {
        try {
            // The page switch carries only the gameId in its JSON. A JSONException from building
            // it is ignored, so the click then does nothing.
            AppHelper.dispatchPageSwitch("game_detail", new JSONObject().put("gameId", ((InterestedGame) item).gameId), null);
        } catch (JSONException e) {
        }
    }
}
