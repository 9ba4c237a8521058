/*
 * Hosts one BrowserTab per page: the constructor places it in the layout's webViewContainer, or at
 * the end of the root when that id is missing or not a ViewGroup, and wires the optional header
 * back button and title. The stack's setArguments is final and goes to onLoad, which registers for
 * title and slide-show events and then loads a URL. onMessage ignores events from any other web
 * view, because every page listens on the same message center. onPop unregisters and then detaches
 * and destroys the web view, so a popped page cannot be shown again.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.browser.config.BrowserConfig;
import cn.brivovia.gamemanager.system.page.auxiliary.GamePageWebViewClient;
import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

/**
 * A page around one web view (a BrowserTab placed in the layout's webViewContainer, or at the end
 * of the layout's root). It loads the URL given with SWITCH_PAGE, or its own template under the
 * web root, sets its header title from the page's script and goes back with the header's back
 * button.
 */
public class BaseWebViewPage extends BasePage implements MessageListener, View.OnClickListener {
    protected BrowserTab webView;
    protected TextView titleText;
    /** The page's own template under the web root, loaded when SWITCH_PAGE carries no URL. */
    private String templatePath;

    public BaseWebViewPage(Context context, int layoutResId) {
        super(context, layoutResId);
        webView = new BrowserTab(context, new GamePageWebViewClient(), BrowserConfig.getDefault());
        View holder = findView(R.id.webViewContainer);
        // A container of another view type falls back to the root, whose cast needs it to be a
        // ViewGroup; with layout id 0 that is BasePage's FrameLayout.
        ViewGroup parent = (ViewGroup) (holder instanceof ViewGroup ? holder : getRootView());
        parent.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        View back = findView(R.id.btnHeaderBarBack);
        if (back != null) {
            back.setOnClickListener(this);
        }
        titleText = (TextView) findView(R.id.tvHeaderBarTitle);
        if (titleText != null) {
            titleText.setOnClickListener(this);
        }
    }

    /** A page of the main_web_page layout with its own template, e.g. "/album/detail.html". */
    public BaseWebViewPage(Context context, String templatePath) {
        this(context, R.layout.main_web_page);
        this.templatePath = templatePath;
    }

    @Override
    public final void setArguments(Object args) {
        onLoad(args);
    }

    @Override
    public void onPop() {
        super.onPop();
        onDetach();
    }

    @Override
    protected void onUnregisterMessages() {
        messageCenter.unregister(this);
    }

    /** Loads the page: args is its URL, or null for the page's template. */
    public void onLoad(Object args) {
        // Listening starts with the load, not at construction, and ends in onUnregisterMessages
        // when the page is popped.
        messageCenter.register(MessageType.WEBVIEW_EVENT_SET_TITLE, this);
        messageCenter.register(MessageType.WEBVIEW_EVENT_SHOW_SLIDE_SHOW, this);
        // A String argument loads as given; any other argument, null included, with templatePath
        // "/category/detail.html" loads Analytics' base URL followed by that path; a page built
        // only from a layout id has no template and loads nothing without a String.
        String url = args instanceof String ? (String) args
                : templatePath == null ? null : Analytics.getBaseUrl(context) + templatePath;
        if (url != null) {
            webView.load(url);
        }
    }

    /** The page left the stack: the web view is taken out of the layout and destroyed. */
    public void onDetach() {
        // The view may already have been taken out, so removal is guarded; it leaves the layout
        // before destroy so no destroyed view stays attached.
        if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        webView.destroy();
    }

    /** A tap on the header title scrolls the page back to its top. */
    public void onTitleClicked() {
        webView.scrollTo(0, 0);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnHeaderBarBack) {
            messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
        } else if (v.getId() == R.id.tvHeaderBarTitle) {
            onTitleClicked();
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Every web page hears every title and slide-show event, so only those whose sender is
        // this page's own web view are handled.
        if (msg.sender != webView) {
            return;
        }
        switch (msg.type) {
            case WEBVIEW_EVENT_SET_TITLE:
                if (titleText != null && msg.data != null) {
                    titleText.setText(String.valueOf(msg.data));
                }
                break;
            case WEBVIEW_EVENT_SHOW_SLIDE_SHOW:
                // The slide-show event's data is passed unchanged as the slide-show page's
                // SWITCH_PAGE argument.
                messageCenter.send(MessageType.SWITCH_PAGE,
                        new PageMessage(PageId.PAGE_ID_SLIDE_SHOW, msg.data), MessageCenter.MODE_UI);
                break;
            default:
                break;
        }
    }
}
