/*
 * createMenu builds the SlidingMenu, wires every entry to onClick and keeps the storage view and
 * the upgrade mark. Until it runs, menu is null and every method that touches it does nothing.
 * Sliding is on only while both menuEnabled and slideEnabled are true. toggle records a manual
 * operation, which resetMenu clears.
 */
package cn.brivovia.gamemanager.system.page.auxiliary;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gamemanager.system.ui.SlidingMenu.SlidingMenu;
import cn.brivovia.gamemanager.system.ui.StorageView;
import cn.brivovia.gamemanager.util.DownloadChecker;
import cn.brivovia.gameqq.R;

/**
 * Builds MainActivity's side menu and keeps its state. The menu lists entries to pages (each sends
 * SWITCH_PAGE with a false "show in main" flag, on which the activity closes the menu), the storage
 * use, and a mark on "about" while a new client version is known. A disabled menu neither opens
 * nor slides.
 */
public class SideMenuController implements View.OnClickListener {
    /**
     * ENTRY_IDS and ENTRY_PAGES are parallel: the id at index i opens the page at index i, so both
     * must keep the same length and order.
     */
    private static final int[] ENTRY_IDS = { R.id.menuMyGift, R.id.menuInterested, R.id.menuFavorite,
            R.id.menuSpaceManager, R.id.menuSettings, R.id.menuFeedback, R.id.menuAbout };
    private static final PageId[] ENTRY_PAGES = { PageId.PAGE_ID_MY_GIFT, PageId.PAGE_ID_MY_INSTERESTED_GAME,
            PageId.PAGE_ID_FAVORITE, PageId.PAGE_ID_SPACE_MANAGER, PageId.PAGE_ID_SETTINGS_PAGE,
            PageId.PAGE_ID_FEEDBACK, PageId.PAGE_ID_ABOUT };

    private SlidingMenu menu;
    private StorageView storageView;
    private View upgradeMark;
    private boolean menuEnabled = true;
    private boolean slideEnabled = true;
    private boolean keyTriggered = false;
    private boolean manuallyOperated = false;
    /**
     * Off until setDefaultActionEnabled(true). While it is off, setDefaultActionShown does
     * nothing.
     */
    private boolean defaultActionEnabled = false;

    /**
     * Call after the activity's setContentView: its content moves into the menu.
     */
    public SlidingMenu createMenu(Activity activity) {
        menu = new SlidingMenu(activity);
        // The menu is passed as parent only for layout params; the view is not attached here, and
        // setMenu adds it.
        View menuView = LayoutInflater.from(activity).inflate(R.layout.side_menu, menu, false);
        for (int id : ENTRY_IDS) {
            menuView.findViewById(id).setOnClickListener(this);
        }
        storageView = (StorageView) menuView.findViewById(R.id.menuStorage);
        upgradeMark = menuView.findViewById(R.id.menuUpgradeMark);
        menu.setMenu(menuView);
        menu.attachToActivity(activity);
        // the storage bar shows the use of the download storage from the start
        DownloadChecker.check(activity);
        return menu;
    }

    public SlidingMenu getMenu() {
        return menu;
    }

    public StorageView getStorageView() {
        return storageView;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < ENTRY_IDS.length; i++) {
            if (v.getId() == ENTRY_IDS[i]) {
                // Opening "about" hides the mark that checkUpgradeTime showed.
                if (v.getId() == R.id.menuAbout) {
                    upgradeMark.setVisibility(View.GONE);
                }
                BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.SWITCH_PAGE,
                        new PageMessage(ENTRY_PAGES[i], Boolean.FALSE), MessageCenter.MODE_UI);
            }
        }
    }

    /** Closes the menu and forgets a manual operation. */
    public void resetMenu() {
        manuallyOperated = false;
        hideMenu();
    }

    public boolean isMenuShowing() {
        // False before createMenu has run.
        return menu != null && menu.isMenuShowing();
    }

    public boolean isOpened() {
        return isMenuShowing();
    }

    public void hideMenu() {
        if (menu != null) {
            menu.showContent();
        }
    }

    public void closeForPageSwitch() {
        hideMenu();
    }

    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
        if (menu != null) {
            // Sliding needs both flags. Example: setMenuEnabled(true) while slideEnabled is false
            // leaves sliding off.
            menu.setSlidingEnabled(enabled && slideEnabled);
        }
    }

    public boolean isMenuEnabled() {
        return menuEnabled;
    }

    public void setSlideEnabled(boolean enabled) {
        slideEnabled = enabled;
        if (menu != null) {
            menu.setSlidingEnabled(menuEnabled && enabled);
        }
    }

    /** Whether the next toggle comes from the menu key rather than the page. */
    public void setKeyTriggered(boolean keyTriggered) {
        this.keyTriggered = keyTriggered;
    }

    /**
     * Opens or closes the menu on the user's request; a disabled menu only closes.
     */
    public void toggle() {
        // && binds tighter than ||, so this returns when there is no menu, or when the menu is
        // disabled and closed. A disabled menu that is open still toggles, which closes it.
        if (menu == null || !menuEnabled && !menu.isMenuShowing()) {
            return;
        }
        manuallyOperated = true;
        menu.toggle();
    }

    public boolean isManuallyOperated() {
        return manuallyOperated;
    }

    /** Shows the new-version mark on the "about" entry. */
    public void checkUpgradeTime() {
        if (upgradeMark != null) {
            upgradeMark.setVisibility(View.VISIBLE);
        }
    }

    /** Whether the page's default action may open the menu. */
    public void setDefaultActionEnabled(boolean enabled) {
        defaultActionEnabled = enabled;
    }

    /** The page's default action: shows (or hides) the menu when that is enabled. */
    public void setDefaultActionShown(boolean shown) {
        // Needs a menu, an enabled default action and an enabled menu. If any is missing, both
        // showing and hiding are skipped.
        if (menu == null || !defaultActionEnabled || !menuEnabled) {
            return;
        }
        if (shown) {
            menu.showMenu();
        } else {
            menu.showContent();
        }
    }

    /** Switching to the main page's content closes the menu. */
    public void setMainPageSwitch(boolean switched) {
        // false leaves the menu as it is.
        if (switched) {
            hideMenu();
        }
    }
}
