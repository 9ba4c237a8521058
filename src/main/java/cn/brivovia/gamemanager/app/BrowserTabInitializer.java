/*
 * Creates the application's shared BrowserTab, sizes it to fill its parent, gives it a
 * GamePageWebViewClient with the default BrowserConfig, and loads index.html under the base URL
 * from Analytics.
 */
package cn.brivovia.gamemanager.app;

import android.widget.RelativeLayout;

import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.browser.config.BrowserConfig;
import cn.brivovia.gamemanager.system.page.auxiliary.GamePageWebViewClient;
import cn.brivovia.gamemanager.util.Analytics;

class BrowserTabInitializer implements Runnable {
    final BrivoViaClientApplication application;

    BrowserTabInitializer(BrivoViaClientApplication application) {
        this.application = application;
    }

    @Override
    public void run() {

        application.browserTab = new BrowserTab(application, false);
        // The -1 values are LayoutParams.MATCH_PARENT for both width and height.
        application.browserTab.setLayoutParams(new RelativeLayout.LayoutParams(-1, -1));
        application.browserTab.initialize(new GamePageWebViewClient(), BrowserConfig.getDefault());
        application.browserTab.loadUrl(Analytics.getBaseUrl(application) + "/index.html");
    }
}
