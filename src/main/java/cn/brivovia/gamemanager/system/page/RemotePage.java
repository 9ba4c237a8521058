package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * Web page for a remote target (a notification's or a script's web address), or the remote template.
 */
public class RemotePage extends BaseWebViewPage {

    public RemotePage(Context context) {
        super(context, R.layout.main_web_page);
    }

    @Override
    protected String getTemplateUrl() {
        return Analytics.getBaseUrl(context) + "/remote.html";
    }
}
