package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Web page of a keyword collection: the URL it is given, or the collection template.
 */
public class KeywordsDetailPage extends BaseWebViewPage {

    public KeywordsDetailPage(Context context) {
        super(context, "/collection/crack.html");
    }
}
