/*
 * Keeps an in-memory map from package name to InstalledGameInfo for the installed apps that are
 * neither system apps nor this app. load rebuilds the whole map from the package manager and the
 * pref_game_id_info preference. onMessage adds or removes single entries as install and uninstall
 * messages arrive. All access to the map is guarded by the map itself; readers get either a copy
 * or the shared entry objects, which updateGameInfo changes in place and persists.
 */
package cn.brivovia.gamemanager.system.monitor;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.util.JsonPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The installed (non-system) packages the app shows as "my games", by package name. gameId
 * holds the game id when one is known (-1 otherwise): from app_installs (packages installed from
 * our downloads) or from pref_game_id_info. It follows PACKAGE_INSTALLED / PACKAGE_UNINSTALLED,
 * which the package receiver of the download process sends.
 */
public class InstalledGameManager implements MessageListener {

    final BrivoViaClientApplication app;
    /**
     * LinkedHashMap keeps the order entries were put in: the sorted order from load, followed by
     * packages added later.
     */
    private final Map<String, InstalledGameInfo> games = new LinkedHashMap<String, InstalledGameInfo>();

    public InstalledGameManager(BrivoViaClientApplication app) {
        this.app = app;
        // Registering here means install and uninstall messages are handled from construction on,
        // even before load has filled the map; load then replaces whatever they added.
        app.getMessageCenter().register(MessageType.PACKAGE_INSTALLED, this);
        app.getMessageCenter().register(MessageType.PACKAGE_UNINSTALLED, this);
    }

    /** Reads the installed packages (worker thread), then sends INSTALLED_GAMES_LOADED. */
    public void load() {
        List<InstalledGameInfo> list = new ArrayList<InstalledGameInfo>();
        JSONObject ids = JsonPrefs.readJson("pref_game_id_info");
        // Flags 0 asks for basic package info only.
        for (PackageInfo info : app.getPackageManager().getInstalledPackages(0)) {
            // Skips packages without application info, packages flagged FLAG_SYSTEM, and this
            // app's own package.
            if (info.applicationInfo == null || (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0
                    || info.packageName.equals(app.getPackageName())) {
                continue;
            }
            InstalledGameInfo game = new InstalledGameInfo(info);
            game.label = String.valueOf(app.getPackageManager().getApplicationLabel(info.applicationInfo));
            // A pref entry overrides the label with game_name and sets game_id, or -1 when the
            // entry has no game_id; without an entry, gameId stays as InstalledGameInfo set it.
            JSONObject id = ids.optJSONObject(info.packageName);
            if (id != null) {
                game.gameId = id.optInt("game_id", -1);
                game.label = id.optString("game_name", game.label);
            }
            list.add(game);
        }
        // Sorting uses InstalledGameInfo's own ordering and, like all the package manager work,
        // happens before the lock is taken.
        Collections.sort(list);
        synchronized (games) {
            // Clearing and refilling under one lock means other threads see either the old map or
            // the complete new one.
            games.clear();
            for (InstalledGameInfo game : list) {
                games.put(game.packageInfo.packageName, game);
            }
        }
        // Sent after the map is filled, so listeners that read getInstalledGames see the new list.
        app.getMessageCenter().send(MessageType.INSTALLED_GAMES_LOADED, null, MessageCenter.MODE_UI);
    }

    /** The installed games by package name, newest update first. */
    public Map<String, InstalledGameInfo> getInstalledGames() {
        synchronized (games) {
            // Returns a copy so callers can iterate while messages change the map; the
            // InstalledGameInfo objects are shared, not copied.
            return new LinkedHashMap<String, InstalledGameInfo>(games);
        }
    }

    public InstalledGameInfo findByPackageName(String packageName) {
        synchronized (games) {
            return games.get(packageName);
        }
    }

    public void add(InstalledGameInfo game) {
        synchronized (games) {
            // A package already present is replaced but keeps its place; a new one goes to the
            // end.
            games.put(game.packageInfo.packageName, game);
        }
    }

    public InstalledGameInfo remove(String packageName) {
        synchronized (games) {
            return games.remove(packageName);
        }
    }

    /** Remembers the game id and name of a package (pref_game_id_info) and sets them on its entry. */
    public void updateGameInfo(String packageName, int gameId, String gameName) {
        // The entry is changed in place and outside the lock, so every holder of this object sees
        // the new id and name.
        InstalledGameInfo game = findByPackageName(packageName);
        if (game != null) {
            game.gameId = gameId;
            game.label = gameName;
        }
        try {
            JSONObject id = new JSONObject();
            id.put("game_id", gameId);
            id.put("game_name", gameName);
            // Written even when the package is not in the map, so a later load can pick the id and
            // name up from pref_game_id_info. Failures are only printed.
            JsonPrefs.save(Collections.singletonMap(packageName, id), "pref_game_id_info");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Nothing reads the flag: the list follows PACKAGE_INSTALLED and PACKAGE_UNINSTALLED itself. */
    public void markInstalledListChanged(boolean changed) {
    }

    /** Nothing reads the flag: see markInstalledListChanged. */
    public void markGameListChanged(boolean changed) {
    }

    @Override
    public void onMessage(Message msg) {
        if (msg.type == MessageType.PACKAGE_INSTALLED && msg.data instanceof Bundle) {
            Bundle bundle = (Bundle) msg.data;
            // Without this class loader the Bundle cannot unparcel the app's InstalledGameInfo
            // class.
            bundle.setClassLoader(InstalledGameInfo.class.getClassLoader());
            InstalledGameInfo game = bundle.getParcelable("installed_game_info");
            if (game != null && game.packageInfo != null) {
                add(game);
            }
        } else if (msg.type == MessageType.PACKAGE_UNINSTALLED && msg.data instanceof InstalledGameInfo) {
            // Uninstall messages carry the InstalledGameInfo itself rather than a Bundle.
            remove(((InstalledGameInfo) msg.data).packageInfo.packageName);
        }
    }
}
