/*
 * Gives BaseWebViewPage the special template path; all behaviour lives in the base class.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Web page of a special (a column of games): the URL it is given, or the special template.
 */
public class SpecialPage extends BaseWebViewPage {

    public SpecialPage(Context context) {
        super(context, "/album/detail.html");
    }
}
