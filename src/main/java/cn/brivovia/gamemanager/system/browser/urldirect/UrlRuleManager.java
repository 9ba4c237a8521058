/*
 * Keeps the current compiled URL rules and uses them to turn a loading URL into an in-app action.
 * Rules arrive through updateRules or through a registered message listener. Either path hands the
 * JSON text to a worker-thread runnable that replaces the rules field, and only the updateRules
 * path falls back to built-in defaults. handleUrl tries each page type's patterns in a fixed order
 * and sends the first valid match to the message center as a page switch or download message.
 * Until rules are set, no URL matches.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

import android.net.Uri;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.page.PageId;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 针对9游域名的规则管理类
 */
public class UrlRuleManager {

    /**
     * Created lazily on the first getInstance. The constructor registers the listener there, so
     * rule messages are only received after that first call.
     */
    private static UrlRuleManager instance = null;
    /**
     * Replaced as a whole by setRules. While it is null, every match method returns null.
     */
    private UrlRules rules = null;
    private MessageListener listener = new RuleMessageListener(this);

    private UrlRuleManager() {
        BrivoViaClientApplication.getInstance().getMessageCenter().register(
                MessageType.URL_DIRECTION_RULES_RECEIVED,
                listener);
    }

    /**
     * 默认使用单例模式
     *
     * @return 单例对象
     */
    public static UrlRuleManager getInstance() {
        if (instance == null) {
            instance = new UrlRuleManager();
        }
        return instance;
    }

    /**
     * 生成匹配规则，不保证立即生效
     *
     * @param ruleStr 匹配规则的json文本
     */
    public void updateRules(final String ruleStr){
        // Returns at once. The new rules take effect only when the worker runs ParseRuleRunnable,
        // so a match made right after this call may still use the old rules.
        AppExecutor.runOnWorker(new ParseRuleRunnable(this, ruleStr));
    }

    /**
     * Null text, or text that is not a JSON object, makes fromJsonString return null and selects
     * the defaults. Text such as "{}" parses to rules with all groups null; that is stored as is
     * and matches nothing.
     */
    final void applyRules(final String ruleStr){
        //如果解析失败或者文本为空，使用默认匹配规则
        try {
            UrlRules rules = UrlRules.fromJsonString(ruleStr);
            if (rules == null) {
                setRules(createDefaultRules());
            } else {
                setRules(rules);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from RuleMessageListener with the message's rule text; the parse runs on a worker
     * thread.
     */
    final void scheduleRules(final String ruleStr){
        AppExecutor.runOnWorker(new SetRuleRunnable(this, ruleStr));
    }

    /**
     * Null text also stores null, which turns off all matching until rules are set again.
     */
    final void setRulesFromJson(final String json){
        setRules(UrlRules.fromJsonString(json));
    }

    /**
     * 将匹配规则应用为当前规则
     *
     * @param rules 规则对象
     */
    public void setRules(UrlRules rules) {
        // A plain field write. The match methods copy the field to a local first, so each call
        // sees a single rule set.
        this.rules = rules;
    }

    /**
     * 根据游戏详情的URL规则匹配获得ID
     *
     * @param url 需要匹配的URL串
     * @return 匹配器，匹配失败时返回null
     */
    private UrlMatch matchDetail(CharSequence url) {
        // Reading rules once into a local keeps the null check and the list access on the same
        // object, even if setRules runs in between.
        final UrlRules current = rules;
        final List pattern = current == null ? null : current.detailPatterns;
        return matchPatterns(pattern, url, UrlMatch.GAME_DETAIL);
    }


    /**
     * 根据新闻详情的URL规则匹配获得ID
     *
     * @param url 需要匹配的URL串
     * @return 匹配器，匹配失败时返回null
     */
    private UrlMatch matchNews(CharSequence url) {
        final UrlRules current = rules;
        final List pattern = current == null ? null : current.newsPatterns;
        return matchPatterns(pattern, url, UrlMatch.NEWS_DETAIL);
    }

    /**
     * 根据下载相关的URL规则匹配获得ID
     *
     * @param url 需要匹配的URL串
     * @return 匹配器，匹配失败时返回null
     */
    private UrlMatch matchDownload(CharSequence url) {
        final UrlRules current = rules;
        final List pattern = current == null ? null : current.downloadPatterns;
        return matchPatterns(pattern, url, UrlMatch.DOWNLOAD_GAME);
    }

    /**
     * 根据礼包相关的URL规则匹配获得ID
     *
     * @param url 需要匹配的URL串
     * @return 匹配器，匹配失败时返回null
     */
    private UrlMatch matchGift(CharSequence url) {
        final UrlRules current = rules;
        final List pattern = current == null ? null : current.giftPatterns;
        return matchPatterns(pattern, url, UrlMatch.GIFT_DETAIL);
    }

    /**
     * 根据专题相关的URL规则匹配获得ID
     *
     * @param url 需要匹配的URL串
     * @return 匹配器，匹配失败时返回null
     */
    private UrlMatch matchSpecial(CharSequence url) {
        final UrlRules current = rules;
        final List pattern = current == null ? null : current.specialPatterns;
        return matchPatterns(pattern, url, UrlMatch.SPECIAL_DETAIL);
    }


    /**
     * 执行URL匹配
     *
     * @param patterns 页面的URL匹配表达式
     * @param url 需要匹配的URL串
     * @param resultCode 该页面的类型标识
     * @return 匹配成功时的匹配结果对象
     */
    private UrlMatch matchPatterns(final List patterns, final CharSequence url, final int resultCode) {
        // Null patterns or a null url yield null. Patterns are tried in list order, and the first
        // whose find() succeeds wins, with group 1 as content. Example: under the default detail
        // pattern, a URL with path /game/detail_123.html on the rule's host gives content "123"
        // and type 1.
        if (patterns != null && url != null) {
            try {
                for (Object p : patterns) {
                    Pattern pattern = (Pattern) p;
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        // A pattern without a capturing group throws here. The exception ends the
                        // loop, so later patterns in the list are skipped and null is returned. A
                        // group that took no part in the match gives null content, which isValid
                        // later rejects.
                        final String resId = matcher.group(1);
                        final UrlMatch match = new UrlMatch();
                        match.content = resId;
                        match.type = resultCode;
                        return match;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Tries detail, news, download, gift, then special, and returns the first valid match, so a
     * URL that fits several groups is dispatched as the earliest type.
     */
    private static UrlMatch matchUrl(final String url) {
        UrlMatch match = null;
        if (url != null) {
            final UrlRuleManager manager = UrlRuleManager.getInstance();
            match = manager.matchDetail(url);
            if(UrlMatch.isValid(match)) return match;
            match = manager.matchNews(url);
            if(UrlMatch.isValid(match)) return match;
            match = manager.matchDownload(url);
            if(UrlMatch.isValid(match)) return match;
            match = manager.matchGift(url);
            if(UrlMatch.isValid(match)) return match;
            match = manager.matchSpecial(url);
            if(UrlMatch.isValid(match)) return match;
        }
        return null;
    }

    /**
     * Consults only the download patterns; handleUrl uses this for links followed from an http
     * referrer.
     */
    private static UrlMatch matchDownloadUrl(final String url) {
        return url == null ? null : getInstance().matchDownload(url);
    }

    /**
     * 捕获具有9ID的URL并传递到对应相应页面进行加载
     *
     * @param url      正在加载的URL
     * @param referUrl 前向URL
     * @return 匹配并处理成功时返回true，其他的返回false
     */
    public static boolean handleUrl(final String url, final String referUrl) {
        boolean handled = false;
        // Only URLs starting with "http" are considered, and that prefix also covers "https"; all
        // other URLs return false.
        if (url != null && url.startsWith("http")) {
            //如果referUrl不是以http开头，认为属于外部触发，解析所有页面
            //如果referUrl是以http开头，认为属于内部触发，只解析下载请求
            final boolean fromInternal = (referUrl != null && referUrl.startsWith("http"));
            if (!fromInternal) {
                UrlMatch match = matchUrl(url);
                handled = dispatchMatch(match);
            } else {
                if (isBrivoViaHost(referUrl)) {
                    UrlMatch match = matchDownloadUrl(url);
                    if (UrlMatch.isValid(match)) {
                        // A download match from an allowed referrer is sent as the remote download
                        // message with the raw id; dispatchMatch sends the local variant instead.
                        BrivoViaClientApplication.getInstance().getMessageCenter().send(
                                MessageType.URL_DIRECTION_DOWNLOAD_FROM_REMOTE,
                                match.content,
                                MessageCenter.MODE_UI);
                        handled = true;
                    }
                }
            }
        }
        return handled;
    }

    /**
     * Accepts only the scheme "http", compared case-sensitively, with a host that equals the fixed
     * domain or ends in a dot plus that domain, ignoring case. A host that merely ends with the
     * same letters, without a dot before them, is rejected.
     */
    private static boolean isBrivoViaHost(final String url) {
        if (url != null) {
            try {
                Uri uri = Uri.parse(url);
                final String host = uri.getHost();
                final String schema = uri.getScheme();
                if (schema != null && schema.equals("http") && host != null) {
                    if (host.equalsIgnoreCase("9game.cn") ||
                            host.toLowerCase().endsWith(".9game.cn")) {
                        return true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    private static boolean dispatchMatch(final UrlMatch match) {
        if (UrlMatch.isValid(match)) {
            //分发请求
            final BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
            if (match.type == UrlMatch.GAME_DETAIL) {
                //游戏的url
                String path = "file://" + application.getWebRootPath() + "/game/detail.html?gameId=" + match.content;
                final String url = application.getUrlResolver().resolve(path);
                application.getMessageCenter().send(
                        MessageType.SWITCH_PAGE,
                        new PageMessage(PageId.PAGE_ID_GAME_DETAIL, url),
                        MessageCenter.MODE_UI);
                //记录调用来源
                BrivoViaClientApplication.getInstance().getStatReporter().countKeys(new String[]{"detail_game`wl`", match.content, "`"});
                return true;
            } else if (match.type == UrlMatch.NEWS_DETAIL) {
                //新闻url
                String path = "file://" + application.getWebRootPath() + "/article/detail.html?id=" + match.content;
                final String url = application.getUrlResolver().resolve(path);
                application.getMessageCenter().send(
                        MessageType.SWITCH_PAGE,
                        new PageMessage(PageId.PAGE_ID_SPECIAL_DOWNLOAD, url),
                        MessageCenter.MODE_UI);
                //记录调用来源
                BrivoViaClientApplication.getInstance().getStatReporter().countKeys(new String[]{"detail_news`wl`", match.content, "`"});
                return true;
            } else if (match.type == UrlMatch.DOWNLOAD_GAME) {
                application.getMessageCenter().send(
                        MessageType.URL_DIRECTION_DOWNLOAD_FROM_LOCAL,
                        match.content,
                        MessageCenter.MODE_UI);
                return true;
            } else if (match.type == UrlMatch.GIFT_DETAIL) {
                //礼包url
                String path = "file://" + application.getWebRootPath() + "/gift/detail.html?sceneId=" + match.content;
                final String url = application.getUrlResolver().resolve(path);
                application.getMessageCenter().send(
                        MessageType.SWITCH_PAGE,
                        new PageMessage(PageId.PAGE_ID_SPECIAL_DOWNLOAD, url),
                        MessageCenter.MODE_UI);
                //记录调用来源
                BrivoViaClientApplication.getInstance().getStatReporter().countKeys(new String[]{"detail_gift`wl`", match.content, "`"});
                return true;
            } else if (match.type == UrlMatch.SPECIAL_DETAIL) {
                //专题url
                String path = "file://" + application.getWebRootPath() + "/album/detail.html?columnId=" + match.content;
                final String url = application.getUrlResolver().resolve(path);
                application.getMessageCenter().send(
                        MessageType.SWITCH_PAGE,
                        new PageMessage(PageId.PAGE_ID_SPECIAL, url),
                        MessageCenter.MODE_UI);
                //记录调用来源
                BrivoViaClientApplication.getInstance().getStatReporter().countKeys(new String[]{"detail_topic`wl`", match.content, "`"});
                return true;
            }
        }
        return false;
    }

    /**
     * 生成缺省的规则对象
     *
     * @return 使用缺省规则对象构建的规则
     */
    private static UrlRules createDefaultRules() {
        UrlRules rules = new UrlRules();
        try {
            Pattern pattern = Pattern.compile("^http://(?:[\\w-]+\\.)?9game\\.cn/game/detail_" +
                    "(\\d+)\\.html.*$");
            rules.detailPatterns = new ArrayList(1);
            rules.detailPatterns.add(pattern);

            pattern = Pattern.compile("^http://(?:[\\w-]+\\.)?9game\\.cn/news/" +
                    "(\\d+)\\.html.*$");
            rules.newsPatterns = new ArrayList(1);
            rules.newsPatterns.add(pattern);

            pattern = Pattern.compile("^http://(?:[\\w-]+\\.)?9game\\.cn/game/downs_" +
                    "(\\d+)_2\\.html.*$");
            rules.downloadPatterns = new ArrayList(1);
            rules.downloadPatterns.add(pattern);

            pattern = Pattern.compile("^http://(?:[\\w-]+\\.)?9game\\.cn/personal/" +
                    "(\\d+)\\.html.*$");
            rules.giftPatterns = new ArrayList(1);
            rules.giftPatterns.add(pattern);

            // Example: a query of "?a=1&colmid=42" captures 42. The parameter may sit anywhere in
            // the query as long as every other pair has the name=value form.
            pattern = Pattern.compile("^http://(?:[\\w-]+\\.)?9game\\.cn/page/android/quality/special\\.html\\?" +
                    "(?:.+=.+&)*colmid=(\\d+)(?:&.+=.+)*$");
            rules.specialPatterns = new ArrayList(1);
            rules.specialPatterns.add(pattern);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return rules;
    }



}
