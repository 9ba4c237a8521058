/*
 * Builds its whole view in code: a vertical white layout holding a button bar, with a BrowserTab
 * filling the rest. The owner takes the root from getView, passes urls to loadData, receives taps
 * through the callback given to setCallback, and calls destroy to destroy the browser tab.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCallback;
import cn.brivovia.gamemanager.system.browser.BrowserTab;

/**
 * A web page shown outside MainActivity's page stack (the assistant's article view): a bar with
 * back and close buttons, reported to its MessageCallback, above a BrowserTab.
 */
public class WebPage implements View.OnClickListener {
    private final LinearLayout rootView;
    private final Button backButton;
    private final BrowserTab webView;
    private MessageCallback callback;

    public WebPage(Context context) {
        rootView = new LinearLayout(context);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);
        LinearLayout bar = new LinearLayout(context);
        backButton = new Button(context);
        backButton.setText("返回");
        // Both buttons share this listener; onClick tells them apart by comparing the view with
        // backButton.
        backButton.setOnClickListener(this);
        bar.addView(backButton);
        Button closeButton = new Button(context);
        closeButton.setText("关闭");
        closeButton.setOnClickListener(this);
        bar.addView(closeButton);
        rootView.addView(bar);
        // Added last, with MATCH_PARENT, so it takes the space below the bar.
        webView = new BrowserTab(context, true);
        rootView.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public void setCallback(MessageCallback callback) {
        this.callback = callback;
    }

    public View getView() {
        return rootView;
    }

    /** Local template urls (file://) go through the app's UrlResolver, as pages' urls do. */
    public void loadData(Object url) {
        // String.valueOf turns a null url into the text "null" instead of throwing.
        String target = String.valueOf(url);
        if (target.startsWith("file://")) {
            target = BrivoViaClientApplication.getInstance().getUrlResolver().resolve(target);
        }
        webView.load(target);
    }

    public void destroy() {
        webView.destroy();
    }

    @Override
    public void onClick(View v) {
        // Taps before setCallback are ignored. Any view other than backButton counts as close.
        if (callback != null) {
            if (v == backButton) {
                callback.onBack();
            } else {
                callback.onClose();
            }
        }
    }
}
