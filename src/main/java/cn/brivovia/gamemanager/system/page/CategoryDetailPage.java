package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * Web page of one game category: the URL it is given, or the category template.
 */
public class CategoryDetailPage extends BaseWebViewPage {

    public CategoryDetailPage(Context context) {
        super(context, R.layout.main_web_page);
    }

    @Override
    protected String getTemplateUrl() {
        return Analytics.getBaseUrl(context) + "/category/detail.html";
    }
}
