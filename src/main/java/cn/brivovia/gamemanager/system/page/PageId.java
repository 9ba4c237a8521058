/*
 * The ordinal of each constant is its wire value. Inserting, removing or reordering a constant
 * changes which page an intent already built with an older ordinal opens. Only appending keeps
 * existing values.
 */
package cn.brivovia.gamemanager.system.page;

/**
 * The pages MainActivity can switch to. The ordinal travels in the "page_id" intent extra
 * (MainActivity reads PageId.values()[n]), so the order is fixed: append new ids at the end.
 */
public enum PageId {
    /**
     * PAGE_ID_GAME_DETAIL is ordinal 0, PAGE_ID_MORE_PKGS 10, PAGE_ID_MY_GIFT 21 and
     * PAGE_ID_REMOTE 25. values()[n] throws for n outside 0 to 25.
     */
    PAGE_ID_GAME_DETAIL,
    PAGE_ID_SPECIAL,
    PAGE_ID_FORUM,
    PAGE_ID_SLIDE_SHOW,
    PAGE_ID_FAVORITE,
    PAGE_ID_NETWORK_MONITOR,
    PAGE_ID_FEEDBACK,
    PAGE_ID_ABOUT,
    PAGE_ID_CATEGORY_DETAIL,
    PAGE_ID_SEARCH_VIEW,
    PAGE_ID_MORE_PKGS,
    PAGE_ID_GAME_CHANNEL,
    PAGE_ID_SETTINGS_PAGE,
    PAGE_ID_MYGAME_STYLE_PAGE,
    PAGE_ID_SEARCH_RESULT,
    PAGE_ID_KEYWORDS_DETAIL,
    PAGE_ID_SPECIAL_INNER,
    PAGE_ID_DATAPACKET,
    PAGE_ID_SPECIAL_DOWNLOAD,
    PAGE_ID_SPACE_MANAGER,
    PAGE_ID_WEB_DIALOG_PAGE,
    PAGE_ID_MY_GIFT,
    PAGE_ID_GAME_CALENDAR_PAGE,
    PAGE_ID_MY_INSTERESTED_GAME,
    PAGE_ID_RECOMMEND,
    PAGE_ID_REMOTE
}
