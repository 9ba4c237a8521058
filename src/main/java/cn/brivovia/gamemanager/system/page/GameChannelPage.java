/*
 * A BaseWebViewPage whose fallback without a URL is the channel index template.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

/**
 * Web page of a game channel: the URL it is given, or the channel template.
 */
public class GameChannelPage extends BaseWebViewPage {

    public GameChannelPage(Context context) {
        super(context, "/channel/index.html");
    }
}
