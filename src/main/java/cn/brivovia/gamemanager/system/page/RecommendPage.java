package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Placeholder until the native page is written: an empty page.
 */
public class RecommendPage extends BasePage {

    public RecommendPage(Context context) {
        super(context, 0);
    }
}
