/*
 * Holds one URL match: the captured resource id and one of five page-type codes.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

/**
 * URL匹配结果对象
 */
public class UrlMatch {

    /** 匹配游戏详情页面的URL */
    public static final int GAME_DETAIL = 1;
    /** 匹配新闻详情页面的URL */
    public static final int NEWS_DETAIL =2;
    /** 匹配下载详情页面的URL */
    public static final int DOWNLOAD_GAME = 3;
    /** 匹配礼包详情页面的URL */
    public static final int GIFT_DETAIL = 4;
    /** 匹配专题详情页面的URL */
    public static final int SPECIAL_DETAIL = 5;

    /** 匹配到的资源ID */
    public String content = null;
    /** 资源类型 */
    public int type = 0;

    /**
     * Accepts only a non-null match with content and a type from 1 to 5; a fresh object, with type
     * 0 and null content, fails.
     */
    public static boolean isValid(final UrlMatch match){
        return match != null
                && match.content != null
                && match.type > 0
                && match.type <= SPECIAL_DETAIL;
    }

}
