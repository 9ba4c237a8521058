package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * Web page of a keyword collection: the URL it is given, or the collection template.
 */
public class KeywordsDetailPage extends BaseWebViewPage {

    public KeywordsDetailPage(Context context) {
        super(context, R.layout.main_web_page);
    }

    @Override
    protected String getTemplateUrl() {
        return Analytics.getBaseUrl(context) + "/collection/crack.html";
    }
}
