/*
 * Base of every screen on MainActivity's stack: the constructor inflates the page's root view and
 * takes the shared message center and stat reporter from the application singleton, and subclasses
 * fill in the hooks the stack calls. onPop is the only hook with a default body, and it calls
 * onUnregisterMessages, so a subclass that only needs to drop its listeners overrides that method
 * rather than onPop.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.stat.StatReporter;

/**
 * A screen shown in MainActivity's container. MainActivity keeps the pages on a stack: it gives
 * a new page its arguments, hides the page below (onHide), pops it with onPop and tells the page
 * that shows again with onReturn.
 */
public abstract class BasePage {
    /** The activity that shows the page (MainActivity). */
    protected final Context context;
    /** The application: data manager, preferences, games. */
    protected final BrivoViaClientApplication hostContext;
    protected final MessageCenter messageCenter;
    protected final StatReporter statistics;
    protected PageType pageType = PageType.TYPE_NORMAL;
    /** Bit 0: single instance, a new page of the same class replaces the current one. */
    protected int options = 0;
    private final View rootView;

    public BasePage(Context context, int layoutResId) {
        this.context = context;
        hostContext = BrivoViaClientApplication.getInstance();
        messageCenter = hostContext.getMessageCenter();
        statistics = hostContext.getStatReporter();
        if (layoutResId != 0) {
            // Inflating with a temporary FrameLayout parent and attachToRoot false gives the root
            // FrameLayout layout params without attaching it to anything; the container adds it
            // later.
            rootView = LayoutInflater.from(context).inflate(layoutResId, new FrameLayout(context), false);
        } else {
            // A layout id of 0 gives an empty FrameLayout root, so findView returns null for every
            // id and content must be added to the root directly.
            rootView = new FrameLayout(context);
        }
    }

    public PageType getPageType() {
        return pageType;
    }

    public int getOptions() {
        return options;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * Searches only this page's root; ids absent from the layout give null, which BaseWebViewPage
     * checks for its optional header views.
     */
    public View findView(int id) {
        return rootView.findViewById(id);
    }

    /** The value sent with SWITCH_PAGE for this page. */
    public void setArguments(Object args) {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    /** The page above this one was popped; result is what it returned. */
    public void onReturn(Object result) {
    }

    /** @return true when the page handled the back key itself. */
    public boolean handleBack() {
        // Returning false leaves the back key to the stack.
        return false;
    }

    /** The page leaves the stack for good. */
    public void onPop() {
        onUnregisterMessages();
    }

    protected void onUnregisterMessages() {
    }
}
