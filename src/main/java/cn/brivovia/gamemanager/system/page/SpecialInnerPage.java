/*
 * Gives BaseWebViewPage the inner special template path; all behaviour lives in the base class.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Web page inside a special: the URL it is given, or the inner special template.
 */
public class SpecialInnerPage extends BaseWebViewPage {

    public SpecialInnerPage(Context context) {
        super(context, "/album/inner.html");
    }
}
