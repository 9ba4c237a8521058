package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Placeholder until the native page is written: an empty page.
 */
public class SettingsPage extends BasePage {

    public SettingsPage(Context context) {
        super(context, 0);
    }
}
