/*
 * Adds launcher shortcuts by broadcasting the INSTALL_SHORTCUT action with a name, an icon and the
 * intent the shortcut should start. countShortcuts looks for existing ones by querying the
 * favorites table of the stock launcher providers. The app shortcut starts UserGuideActivity the
 * way the launcher icon does, and the my-games shortcut starts MainActivity with an extra set.
 */
package cn.brivovia.gamemanager.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import cn.brivovia.gamemanager.activity.MainActivity;
import cn.brivovia.gamemanager.activity.UserGuideActivity;

/**
 * Launcher shortcuts: the app's own (to the launch screen) and "my games" (to MainActivity with
 * its my-games tab).
 */
public class ShortcutUtil {
    /**
     * Providers are tried in this order, and the first one that returns a cursor decides the
     * count.
     */
    private static final String[] LAUNCHER_AUTHORITIES = {"com.android.launcher.settings",
            "com.android.launcher2.settings", "com.android.launcher3.settings"};

    /** Shortcuts with this title in the launcher's favorites (0 when the launcher does not say). */
    public static int countShortcuts(Context context, String name, String pkg) {
        ContentResolver resolver = context.getContentResolver();
        for (String authority : LAUNCHER_AUTHORITIES) {
            Cursor cursor = null;
            try {
                // Rows are matched on an exact title through a selection argument, so the name
                // needs no escaping.
                cursor = resolver.query(Uri.parse("content://" + authority + "/favorites?notify=true"),
                        new String[] {"title", "intent"}, "title=?", new String[] {name}, null);
                if (cursor != null) {
                    int count = 0;
                    while (cursor.moveToNext()) {
                        String intent = cursor.getString(1);
                        // A row with no stored intent counts as a match; otherwise pkg must appear
                        // anywhere in the intent string.
                        if (intent == null || intent.contains(pkg)) {
                            count++;
                        }
                    }
                    // The method returns even when the count is 0, so a provider that answers with
                    // no rows stops the search.
                    return count;
                }
            } catch (Exception e) {
                // this launcher keeps no such table
            } finally {
                if (cursor != null) {
                    // The finally block closes the cursor on every path, including the early
                    // return above.
                    cursor.close();
                }
            }
        }
        // No launcher provider answered with a cursor, so 0 means unknown as well as none.
        return 0;
    }

    public static void createAppShortcut(Context context, String name, int iconRes) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        // ACTION_MAIN with the LAUNCHER category matches the intent of the app's own launcher
        // icon.
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        launch.setClass(context, UserGuideActivity.class);
        install(context, name, iconRes, launch);
    }

    public static void createMyGameShortcut(Context context, String name, int iconRes) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setClass(context, MainActivity.class);
        // This extra is the only difference from a plain start of MainActivity.
        launch.putExtra("launchmygamespage", true);
        install(context, name, iconRes, launch);
    }

    private static void install(Context context, String name, int iconRes, Intent launch) {
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
        // The duplicate extra set to false asks the launcher not to add a second shortcut with the
        // same name.
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconRes));
        context.sendBroadcast(shortcut);
    }
}
