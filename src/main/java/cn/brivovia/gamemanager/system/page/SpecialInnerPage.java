package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * Web page inside a special: the URL it is given, or the inner special template.
 */
public class SpecialInnerPage extends BaseWebViewPage {

    public SpecialInnerPage(Context context) {
        super(context, R.layout.main_web_page);
    }

    @Override
    protected String getTemplateUrl() {
        return Analytics.getBaseUrl(context) + "/album/inner.html";
    }
}
