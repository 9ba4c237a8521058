/*
 * Builds one query item per installed game, sends them all in one call and filters the reply,
 * keyed by package name, down to the entries flagged upgradable. The filtered object replaces the
 * saved preference whole, so a game that is no longer upgradable drops out. Only after that is the
 * message sent.
 */
package cn.brivovia.gamemanager.system.page;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.system.service.GameQueryService;
import cn.brivovia.gamemanager.system.pojo.ListItemInfo;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Asks the server (GameQueryService) which installed games have a newer version, keeps the
 * upgradable entries in pref_upgradable_apps and sends HAS_UPGRADE_APP_LIST. Runs on a worker; a
 * failed query leaves the saved list as it was.
 */
class UpgradeCheckTask implements Runnable {

    @Override
    public void run() {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        ArrayList<ListItemInfo> items = new ArrayList<ListItemInfo>();
        for (InstalledGameInfo game : app.getInstalledGameManager().getInstalledGames().values()) {
            ListItemInfo item = new ListItemInfo();
            item.setPkgName(game.packageInfo.packageName);
            item.setVersionCode(game.packageInfo.versionCode);
            item.setGameId(game.gameId);
            // A null channel is sent as an empty string.
            item.setChannel(game.channel == null ? "" : game.channel);
            items.add(item);
        }
        // With no installed games, nothing is queried, saved or sent.
        if (items.isEmpty()) {
            return;
        }
        JSONObject known = GameQueryService.queryGames(items);
        if (known == null) {
            return;
        }
        Iterator<String> it = known.keys();
        // Keys are gathered first and removed after the loop, so the keys iterator is never used
        // while the object changes.
        ArrayList<String> notUpgradable = new ArrayList<String>();
        while (it.hasNext()) {
            String pkg = it.next();
            JSONObject entry = known.optJSONObject(pkg);
            // An entry that is not an object, or whose upgradable is not true, is dropped.
            // Example: {a:{upgradable:true}, b:{upgradable:false}} is saved as
            // {a:{upgradable:true}}.
            if (entry == null || !entry.optBoolean("upgradable")) {
                notUpgradable.add(pkg);
            }
        }
        for (String pkg : notUpgradable) {
            known.remove(pkg);
        }
        app.getPreferences().edit().putString(UpgradePage.PREF_UPGRADABLE_APPS, known.toString()).commit();
        app.getMessageCenter().send(MessageType.HAS_UPGRADE_APP_LIST, null, MessageCenter.MODE_UI);
    }
}
