package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Placeholder until the native page is written: an empty page.
 */
public class SlideShowPage extends BasePage {

    public SlideShowPage(Context context) {
        super(context, 0);
    }
}
