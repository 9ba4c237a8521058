package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Placeholder until the native page is written: an empty page.
 */
public class SpaceManagerPage extends BasePage {

    public SpaceManagerPage(Context context) {
        super(context, 0);
    }
}
