package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Placeholder until the native page is written: an empty page.
 */
public class MyGameStylePage extends BasePage {

    public MyGameStylePage(Context context) {
        super(context, 0);
    }
}
