/*
 * Builds the four-tab pager in the constructor: full URLs come from the web root, the
 * application's preloaded index tab is reused for the first tab while unattached, and web tabs are
 * created lazily by the adapter. The fourth tab is an inflated view whose three sub tabs are
 * created on first selection into one FrameLayout and switched by visibility, the upgrade one
 * being a native UpgradePage. Clicks, swipes and messages all end in selectTab and
 * selectMyGamesTab, which keep buttons, cursor and myGamesIndex in step.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;

import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gameqq.R;

import org.json.JSONObject;

/**
 * The main page: a pager of tabs (featured, zone, events: web pages of the web root; my games).
 * My games has three sub tabs: all games and downloads (web pages) and the upgrade list
 * (UpgradePage).
 */
public class MainPage extends BasePage implements MessageListener, View.OnClickListener,
        ViewPager.OnPageChangeListener {
    /**
     * The order fixes each tab's pager position; indexOf maps a name to it, and tabButtons follows
     * the same order.
     */
    static final String[] TAB_NAMES = {"featured", "zone", "events", "mygame"};
    /**
     * Only the three web tabs have paths, so tabs and tabUrls have length 3 and are never indexed
     * with TAB_MY_GAMES.
     */
    static final String[] TAB_PATHS = {"/index.html", "/zone/index.html", "/event/index.html"};
    static final String[] MY_GAMES_PATHS = {"/mygame/index.html", "/mygame/download.html"};
    static final int TAB_MY_GAMES = 3;
    static final int SUB_UPGRADE = 2;

    private final ViewPager viewPager;
    private final View cursor;
    private final RadioButton[] tabButtons;
    private final RadioButton[] myGamesButtons;
    private final FrameLayout myGamesContent;
    private final View myGamesView;
    /**
     * A slot stays null until AppHelper.loadBrowserTab creates that tab's web view.
     */
    private final BrowserTab[] tabs = new BrowserTab[TAB_PATHS.length];
    private final String[] tabUrls = new String[TAB_PATHS.length];
    private final BrowserTab[] myGamesTabs = new BrowserTab[MY_GAMES_PATHS.length];
    private final String[] myGamesUrls = new String[MY_GAMES_PATHS.length];
    private UpgradePage upgradePage;
    /**
     * -1 until a my-games sub tab is first chosen; switchTo keeps the last sub tab when given
     * none.
     */
    private int myGamesIndex = -1;
    /**
     * Set by button clicks and by pager selections the buttons did not lead, and never reset in
     * this class.
     */
    private boolean switchedByUser = false;

    public MainPage(Context context, boolean launchMyGamesPage) {
        super(context, R.layout.main_page);
        String base = Analytics.getBaseUrl(context);
        for (int i = 0; i < TAB_PATHS.length; i++) {
            tabUrls[i] = base + TAB_PATHS[i];
        }
        for (int i = 0; i < MY_GAMES_PATHS.length; i++) {
            myGamesUrls[i] = base + MY_GAMES_PATHS[i];
        }
        // The first tab is the index page the application preloaded at start-up.
        if (hostContext.browserTab != null && hostContext.browserTab.getParent() == null) {
            // A view can have only one parent, so a preloaded tab that is already attached is left
            // alone and the adapter builds a new one.
            tabs[0] = hostContext.browserTab;
        }
        tabButtons = new RadioButton[] {(RadioButton) findView(R.id.rbTabFeatured),
                (RadioButton) findView(R.id.rbTabZone), (RadioButton) findView(R.id.rbTabEvents),
                (RadioButton) findView(R.id.rbTabMyGames)};
        for (int i = 0; i < tabButtons.length; i++) {
            // The tag is the button's position, read back in onClick as the tab index; sub-tab
            // buttons reuse tags 0 to 2 and are told apart by isMyGamesButton.
            tabButtons[i].setTag(Integer.valueOf(i));
            tabButtons[i].setOnClickListener(this);
        }
        cursor = findView(R.id.ivTabCursor);
        myGamesView = View.inflate(context, R.layout.main_my_games_page, null);
        myGamesContent = (FrameLayout) myGamesView.findViewById(R.id.flMyGamesContent);
        myGamesButtons = new RadioButton[] {(RadioButton) myGamesView.findViewById(R.id.rbMyGamesAll),
                (RadioButton) myGamesView.findViewById(R.id.rbMyGamesDownload),
                (RadioButton) myGamesView.findViewById(R.id.rbMyGamesUpgrade)};
        for (int i = 0; i < myGamesButtons.length; i++) {
            myGamesButtons[i].setTag(Integer.valueOf(i));
            myGamesButtons[i].setOnClickListener(this);
        }
        viewPager = (ViewPager) findView(R.id.vpMainTabs);
        // A limit of 4 keeps every page of the four-page pager alive, so web tabs are not
        // destroyed and reloaded while swiping.
        viewPager.setOffscreenPageLimit(TAB_NAMES.length);
        viewPager.setAdapter(new TabAdapter());
        viewPager.setOnPageChangeListener(this);

        messageCenter.register(MessageType.JUMP_TO_MY_GAMES_ALL_GAMES_PAGE, this);
        messageCenter.register(MessageType.JUMP_TO_MY_GAMES_DOWNLOAD_GAMES_PAGE, this);
        messageCenter.register(MessageType.NOTIFICATIONS_TO_SHOW_TYPE_1, this);
        messageCenter.register(MessageType.NOTIFICATIONS_TO_SHOW_TYPE_2, this);
        messageCenter.register(MessageType.UPDATE_UPGRADE_APP_COUNT, this);
        messageCenter.register(MessageType.WEBVIEW_EVENT_SET_TAB_TITLE, this);

        // switchTo with sub index 0 opens my games on its first sub tab.
        if (launchMyGamesPage) {
            switchTo(TAB_NAMES[TAB_MY_GAMES], 0);
        } else {
            selectTab(0);
        }
    }

    /** The pager's pages: a web tab, or the my games view. */
    private class TabAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return TAB_NAMES.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            if (position == TAB_MY_GAMES) {
                view = myGamesView;
            } else {
                if (tabs[position] == null) {
                    // The result is read from tabs[position] and added as the page view, so
                    // loadBrowserTab must fill that slot.
                    AppHelper.loadBrowserTab(position, tabs, tabUrls, context);
                }
                view = tabs[position];
            }
            // Views are kept across destroyItem and instantiateItem, so one still in a parent is
            // not added again, as addView rejects a child that already has a parent.
            if (view.getParent() == null) {
                container.addView(view);
            }
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removal only detaches; the BrowserTab stays in tabs and is attached again by the
            // next instantiateItem.
            container.removeView((View) object);
        }
    }

    public int getCurrentIndex() {
        return viewPager.getCurrentItem();
    }

    public int indexOf(String name) {
        for (int i = 0; i < TAB_NAMES.length; i++) {
            if (TAB_NAMES[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** Shows the named tab; for my games, subIndex chooses its sub tab (null or -1: unchanged). */
    public void switchTo(String name, Integer subIndex) {
        int index = indexOf(name);
        if (index < 0) {
            return;
        }
        selectTab(index);
        if (index == TAB_MY_GAMES) {
            // subIndex 5 or null with myGamesIndex 1 keeps sub tab 1; with myGamesIndex -1 the
            // next line turns -1 into 0.
            int sub = subIndex == null || subIndex < 0 || subIndex >= myGamesButtons.length ? myGamesIndex : subIndex;
            selectMyGamesTab(sub < 0 ? 0 : sub);
        }
    }

    private void selectTab(int index) {
        // Each tab gets an equal share of the screen width: 1080 px over 4 tabs gives a 270 px
        // cursor.
        int width = context.getResources().getDisplayMetrics().widthPixels / TAB_NAMES.length;
        cursor.getLayoutParams().width = width;
        // The button is checked before selectPagerTab, so if that selection reaches onPageSelected
        // it finds the button checked and does not count it as a user switch.
        tabButtons[index].setChecked(true);
        AppHelper.selectPagerTab(index, viewPager, cursor, 0, width, tabButtons);
        // The first visit to my games picks sub tab 0 so its content frame is never empty.
        if (index == TAB_MY_GAMES && myGamesIndex < 0) {
            selectMyGamesTab(0);
        }
    }

    private void selectMyGamesTab(int sub) {
        if (sub == SUB_UPGRADE) {
            if (upgradePage == null) {
                upgradePage = new UpgradePage(context);
                myGamesContent.addView(upgradePage.getRootView());
            }
        } else if (myGamesTabs[sub] == null) {
            AppHelper.loadBrowserTab(sub, myGamesTabs, myGamesUrls, context);
            myGamesContent.addView(myGamesTabs[sub]);
        }
        // Shows the chosen sub tab and hides every other one created so far; GONE lets the visible
        // one fill the frame.
        for (int i = 0; i < myGamesButtons.length; i++) {
            View view = i == SUB_UPGRADE ? (upgradePage == null ? null : upgradePage.getRootView()) : myGamesTabs[i];
            if (view != null) {
                view.setVisibility(i == sub ? View.VISIBLE : View.GONE);
            }
        }
        myGamesButtons[sub].setChecked(true);
        myGamesIndex = sub;
        if (sub == SUB_UPGRADE) {
            upgradePage.onShow();
        }
    }

    public boolean isOnMyGamesTab() {
        return getCurrentIndex() == TAB_MY_GAMES;
    }

    public boolean isOnZoneTab() {
        return getCurrentIndex() == 1;
    }

    /** The zone tab at its home: the zone tab's web view shows the zone template. */
    public boolean isOnZoneHome() {
        // True only while the zone web view's URL equals the zone template's full URL exactly; any
        // difference, such as an added query, counts as away from home.
        return isOnZoneTab() && tabs[1] != null && tabUrls[1].equals(tabs[1].getUrl());
    }

    public boolean isOnFeaturedTab() {
        return getCurrentIndex() == 0;
    }

    /** The featured tab shown at start, before the user chose any tab. */
    public boolean isOnDefaultFeaturedTab() {
        return isOnFeaturedTab() && !switchedByUser;
    }

    public boolean isOnEventsTab() {
        return getCurrentIndex() == 2;
    }

    @Override
    public void onClick(View v) {
        // Top-tab and sub-tab buttons share this listener; the tag is the index within the
        // button's own row.
        int index = (Integer) v.getTag();
        switchedByUser = true;
        if (isMyGamesButton(v)) {
            selectMyGamesTab(index);
        } else {
            selectTab(index);
            // the user moved to another tab: the side menu closes
            messageCenter.send(MessageType.MAIN_PAGE_SWITCH, Boolean.TRUE, MessageCenter.MODE_UI);
        }
    }

    private boolean isMyGamesButton(View v) {
        for (RadioButton button : myGamesButtons) {
            if (button == v) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onPageSelected(int position) {
        // Only selections the buttons do not show yet, such as swipes, count as a user switch;
        // those made through selectTab find the button checked and stop here.
        if (!tabButtons[position].isChecked()) {
            switchedByUser = true;
            selectTab(position);
            messageCenter.send(MessageType.MAIN_PAGE_SWITCH, Boolean.TRUE, MessageCenter.MODE_UI);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.type) {
            case JUMP_TO_MY_GAMES_ALL_GAMES_PAGE:
                switchTo(TAB_NAMES[TAB_MY_GAMES], 0);
                break;
            case JUMP_TO_MY_GAMES_DOWNLOAD_GAMES_PAGE:
                switchTo(TAB_NAMES[TAB_MY_GAMES], 1);
                break;
            case NOTIFICATIONS_TO_SHOW_TYPE_1:
                switchTo(TAB_NAMES[TAB_MY_GAMES], SUB_UPGRADE);
                break;
            case NOTIFICATIONS_TO_SHOW_TYPE_2:
                // Type 2 notifications return to the featured tab without marking a user switch or
                // sending MAIN_PAGE_SWITCH.
                selectTab(0);
                break;
            case UPDATE_UPGRADE_APP_COUNT:
                // A missing or non-Integer count reads as 0 and shows the bare label; 3 shows the
                // label followed by "(3)".
                int count = msg.data instanceof Integer ? (Integer) msg.data : 0;
                String label = context.getString(R.string.mygames_tab_upgrade);
                myGamesButtons[SUB_UPGRADE].setText(count > 0 ? label + "(" + count + ")" : label);
                break;
            case WEBVIEW_EVENT_SET_TAB_TITLE:
                // a tab's page names its own tab (setTabTitle): {"value": title}
                String title = ((JSONObject) msg.data).optString("value");
                // The sender is matched by identity against every created web view, so only the
                // tab whose page sent the title is renamed; the sub-tab loop covers only the two
                // web sub tabs, never the upgrade button.
                for (int i = 0; i < tabs.length; i++) {
                    if (tabs[i] != null && tabs[i] == msg.sender) {
                        tabButtons[i].setText(title);
                    }
                }
                for (int i = 0; i < myGamesTabs.length; i++) {
                    if (myGamesTabs[i] != null && myGamesTabs[i] == msg.sender) {
                        myGamesButtons[i].setText(title);
                    }
                }
                break;
            default:
                break;
        }
    }
}
