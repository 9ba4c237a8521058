/*
 * Maps a package lookup to the state codes the pages show, comparing the installed versionCode
 * with the one the caller expects.
 */
package cn.brivovia.gamemanager.system.packagestate;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The state of a game's package as the pages show it: "0" not installed, "300" installed and up
 * to date, "301" installed with an older version than versionCode.
 */
public class GamePackageStateHelper {

    public static String getPackageState(Context context, int gameId, String pkgName, int versionCode) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(pkgName, 0);
            // Only a strictly older install is outdated: installed 5 against expected 7 gives
            // "301", installed 7 or 9 gives "300".
            return info.versionCode < versionCode ? "301" : "300";
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
