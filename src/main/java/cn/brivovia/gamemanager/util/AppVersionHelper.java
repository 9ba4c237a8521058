/*
 * Reads the client's own version through PackageManager and lists installed non-system packages as
 * JSON keyed by package name. The version getters are static, while getAppList needs an instance.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The client's own version, and the versions of the games installed beside it.
 */
public class AppVersionHelper {

    /** "versionName_versionCode", as the user agent carries it. */
    public static String getVersion(Context context) {
        // Example: name "2.1.0" and code 35 give "2.1.0_35".
        return getVersionName(context) + "_" + getVersionCode(context);
    }

    public static String getVersionName(Context context) {
        return AppHelper.getVersionName(context);
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 stands for an unknown code, so getVersion would then end in "_0".
            return 0;
        }
    }

    /**
     * The installed apps that are not part of the system, keyed by package name:
     * {pkg: {"pkgName", "versionCode", "versionName"}}.
     */
    public JSONObject getAppList(Context context) {
        JSONObject apps = new JSONObject();
        List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
        for (PackageInfo info : packages) {
            // Packages with FLAG_SYSTEM are skipped, which includes updated system apps; packages
            // without applicationInfo are kept.
            if (info.applicationInfo != null && (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                continue;
            }
            try {
                JSONObject app = new JSONObject();
                app.put("pkgName", info.packageName);
                app.put("versionCode", info.versionCode);
                // A null versionName is stored as "", so every entry carries all three fields.
                app.put("versionName", info.versionName == null ? "" : info.versionName);
                // Package names are unique keys, so each package appears once.
                apps.put(info.packageName, app);
            } catch (JSONException e) {
                // skip this one
            }
        }
        return apps;
    }
}
