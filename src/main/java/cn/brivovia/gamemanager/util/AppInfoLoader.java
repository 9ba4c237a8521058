/*
 * Parses an APK archive with PackageManager and copies its package name, version, file length,
 * label and icon into a new GameAppInfo. The given path fills both url and sourcePath.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.brivovia.gamemanager.system.pojo.GameAppInfo;

import java.io.File;

/**
 * Reads an APK file's package facts (label, package, version, icon, size) into a GameAppInfo.
 */
public class AppInfoLoader {

    /** The APK's info, or null when the file is not a readable APK. */
    public static GameAppInfo load(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        // Flags 0 ask only for basic package fields; the result is null when the archive cannot be
        // parsed.
        PackageInfo pi = pm.getPackageArchiveInfo(apkPath, 0);
        if (pi == null) {
            return null;
        }
        ApplicationInfo ai = pi.applicationInfo;
        GameAppInfo info = new GameAppInfo();
        info.url = apkPath;
        info.sourcePath = apkPath;
        info.packageName = pi.packageName;
        info.versionName = pi.versionName;
        info.versionCode = pi.versionCode;
        // File.length() gives 0 when the file does not exist.
        info.size = new File(apkPath).length();
        if (ai != null) {
            // Resources of an uninstalled APK are read through its own paths.
            ai.sourceDir = apkPath;
            ai.publicSourceDir = apkPath;
            // loadLabel returns a CharSequence, which String.valueOf turns into a String.
            info.title = String.valueOf(ai.loadLabel(pm));
            info.icon = ai.loadIcon(pm);
        } else {
            info.title = pi.packageName;
        }
        return info;
    }
}
