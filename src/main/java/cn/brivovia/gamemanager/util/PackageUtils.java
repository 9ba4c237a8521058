/*
 * Answers PackageManager questions for the Google framework prompt: whether the framework package
 * is installed, whether a given app seems to depend on Google services, and what label to show for
 * an app. Each method catches NameNotFoundException and falls back to false, false or the package
 * name, so callers can pass packages that are not installed.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Package queries for the Google framework prompt.
 */
public class PackageUtils {

    /** The Google services framework package. */
    public static final String GSF_PACKAGE = "com.google.android.gsf";

    public static boolean isGoogleFrameworkInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(GSF_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the package asks for a Google services permission (com.google.android.*, e.g.
     * c2dm or gsf providers) or carries Google Play services meta-data.
     */
    public static boolean requiresGoogleFramework(Context context, String packageName) {
        try {
            // The flags ask for requestedPermissions and applicationInfo.metaData; without them
            // both would be null and the method would always answer false.
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    // Only the prefix is compared, so any permission whose name starts with
                    // com.google.android. counts.
                    if (permission != null && permission.startsWith("com.google.android.")) {
                        return true;
                    }
                }
            }
            ApplicationInfo app = info.applicationInfo;
            if (app != null && app.metaData != null) {
                for (String key : app.metaData.keySet()) {
                    // Meta-data is checked by key only, e.g. a key com.google.android.gms.version
                    // counts, whatever its value.
                    if (key.startsWith("com.google.android.gms")) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Reached when no permission or key matched, or when the package is not installed.
        return false;
    }

    public static String getAppLabel(Context context, String packageName) {
        try {
            PackageManager pm = context.getPackageManager();
            return String.valueOf(pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)));
        } catch (PackageManager.NameNotFoundException e) {
            // For an unknown package the caller gets the package name itself as the label.
            return packageName;
        }
    }
}
