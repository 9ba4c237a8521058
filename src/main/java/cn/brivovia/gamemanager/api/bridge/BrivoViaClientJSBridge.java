/*
 * Static entry points that web pages inside the app call, each taking the calling WebView and a
 * JSON request, and carrying it out through the application singleton's services. Quick requests
 * return a String at once; slower ones (download state, gifts, follows, file reads, images) are
 * handed to worker tasks via AppExecutor.runOnWorker. Results reach the page either as the return
 * value or through sendCallback, which wraps them with genCallbackJson and is used only when the
 * request carried a callbackId. The handle*Result methods take the server response for a gift
 * action, store it through GameRecordManager and build the reply JSON. The static sessionCache is
 * the state shared across calls.
 */
package cn.brivovia.gamemanager.api.bridge;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.util.Base64;
import android.webkit.WebView;

import cn.brivovia.gamemanager.activity.MainActivity;
import cn.brivovia.gamemanager.api.bridge.filecache.CachedFileReader;
import cn.brivovia.gamemanager.api.client.ApiResultCode;
import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.api.request.DataApiHandler;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.common.cache.TimedCache;
import cn.brivovia.gamemanager.common.clientparam.ParamStore;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.browser.resolver.UrlResolver;
import cn.brivovia.gamemanager.system.browser.urldirect.UrlRuleManager;
import cn.brivovia.gamemanager.system.monitor.FollowManager;
import cn.brivovia.gamemanager.system.monitor.GameRecordManager;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.GameRecord;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;
import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.AppVersionHelper;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gamemanager.util.NativeUtil;
import cn.brivovia.gamemanager.util.PermissionLookup;
import cn.brivovia.gamemanager.util.UpdateChecker;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * h5 页面与native页面交互接口类
 */
public class BrivoViaClientJSBridge {

    /**
     * Matches a single literal quote character; the MULTILINE flag has no effect on a pattern with
     * no anchors.
     */
    static final Pattern SINGLE_QUOTE_PATTERN = Pattern.compile("'", Pattern.MULTILINE);

    /**
     * Expects json.gameInfo.key with pkgName and gameId; a missing field throws JSONException,
     * which the catch below swallows, so nothing is launched and no stat or message is sent.
     */
    public static void startupApp(WebView view, JSONObject json) {
        try {
            final JSONObject gameInfo = json.getJSONObject("gameInfo");
            final String key = gameInfo.getJSONObject("key").getString("pkgName");
            // Only a true result, meaning a launch intent was started, leads to the stat and the
            // assistant message below.
            boolean result = startupApp(BrivoViaClientApplication.getInstance(), key);
            if (result) {
                IoUtils.addStat(json, "btn_open", null, null, null);
                // the game's assistant comes up over the game (MainActivity, unless the user closed it)
                BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.OPEN_ASSISTANT_PAGE,
                        gameInfo.getJSONObject("key").get("gameId"), MessageCenter.MODE_UI);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when the package was launched or is this app itself, and false when the package
     * has no launcher intent or starting it throws.
     */
    public static boolean startupApp(BrivoViaClientApplication application, String key) {
        boolean result = true;
        //启动的是自己
        if (key.equals(application.getPackageName())) {
            application.showToast("已经启动爱玩.");
        } else {
            try {
                // A package that is not installed or has no launcher activity yields null here,
                // which becomes a false result.
                Intent intent = application.getPackageManager().getLaunchIntentForPackage(key);
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    application.startActivity(intent);
                } else {
                    // Reached when getLaunchIntentForPackage returned null, so no activity is
                    // started.
                    result = false;
                }
            } catch (Exception e) {
                result = false;
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * The download is started before the notification stat is read, so a missing jsonObj.gameId
     * only skips the stat; the download has already begun.
     */
    public static void startDownloadApp(WebView view, JSONObject json) {
        try {
            DownloadLauncher.startGameDownload(view, json, true);
            BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
            // Both preferences are written outside this class; when the flag is false the
            // notification stat is skipped entirely.
            boolean isFromNotification = application.getPreferences().getBoolean("pref_key_from_notifictions_special", false);
            if (isFromNotification) {
                int notifyId = application.getPreferences().getInt("pref_key_from_notifictions_id", 0);
                // The stat key joins its parts with backticks; for example gameId 42 and notifyId
                // 7 give btn_down`zt_xx`42`7.
                BrivoViaClientApplication.getInstance().getStatReporter().countKey("btn_down`zt_xx`" + json.getJSONObject("jsonObj").getLong("gameId") + "`" + notifyId);
                Logger.debug("btn_down`zt_xx`" + json.getJSONObject("jsonObj").getLong("gameId") + "`" + notifyId);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up an existing APK download record for json.gameInfo.key; if there is none, nothing is
     * sent and no toast appears, and only a JSON parse failure shows the failure toast.
     */
    public static void installApp(WebView view, JSONObject json) {
        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();

        try {
            JSONObject gameInfo = json.getJSONObject("gameInfo");
            JSONObject key = gameInfo.getJSONObject("key");
            if (key != null) {
                // The record is found by both gameId and pkgName, so both must match what the
                // download was stored under.
                DownloadRecord downloadRecord = application.getDataManager().getApkDownloadRecord(key.getInt("gameId"), key.getString("pkgName"));
                if (downloadRecord != null) {
                    // Message code 20007 carries the download record to the message sender; the
                    // install stat is counted only after this send.
                    application.getMessageSender().send(20007, downloadRecord);
                    IoUtils.addStat(json, "btn_install", null, null, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
            application.showToast("启动安装失败.");
        }
    }

    /**
     * Runs on a worker thread; DownloadingTasksTask receives the request and the view so it can
     * answer the page later.
     */
    public static void getCurDownloadingTasksAsync(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new DownloadingTasksTask(json, view));
    }

    public static void getPackageState(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new GetGameDownloadStateTask(json, view));
    }

    public static void getPackagesState(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new PackageStateTask(json, view));
    }

    /**
     * Pausing needs gameInfo.key.gameId and pkgName; a missing field is only logged and nothing is
     * paused.
     */
    public static void stopDownloadApp(WebView view, JSONObject json) {
        try {
            JSONObject key = json.getJSONObject("gameInfo").getJSONObject("key");
            DownloadLauncher.pauseDownload(key.getInt("gameId"), key.getString("pkgName"), true);
        } catch (JSONException e) {
            Logger.error("stopDownloadTask json object error : " + e);
        }
    }

    public static void resumeDownloadApp(WebView view, JSONObject json) {
        resumeDownloadTask(view, json);
    }

    /**
     * 恢复 下载任务
     */
    private static void resumeDownloadTask(WebView view, JSONObject json) {
        // result starts true and msg empty, so a request with no JSON sends no callback at all,
        // while a parse failure sends result false with the exception message.
        boolean result = true;
        String msg = "";
        if (json != null) {
            try {
                JSONObject key = json.getJSONObject("gameInfo").getJSONObject("key");
                DownloadLauncher.resumeDownload(key.getInt("gameId"), key.getString("pkgName"), json);
            } catch (JSONException e) {
                result = false;
                BrivoViaClientApplication.getInstance().showToast("启动下载任务失败.");
                msg = e.getMessage();
                e.printStackTrace();
            }
        }
        // The callback step needs the view to be a BrowserTab, because sendCallback takes one.
        if (json != null && json.has("callbackId")) {
            try {
                sendCallback((BrowserTab) view, json.getString("callbackId"), result, msg, null);
            } catch (JSONException e) {
                // ignore
            }
        }
    }

    /**
     * The flag is forwarded to the specific view through the message center on the UI thread; a
     * missing flag is only printed.
     */
    public static void setEnableTouchScrollForWebView(WebView view, JSONObject json) {
        try {
            boolean flag = json.getBoolean("flag");
            BrivoViaClientApplication.getInstance().getMessageCenter().sendMessageToView(MessageType.WEBVIEW_EVENT_SET_ENABLE_TOUCH_SCROLL_FOR_WEBVIEW, flag, MessageCenter.MODE_UI, view);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public static void showMessage(WebView view, JSONObject json) {
        try {
            BrivoViaClientApplication.getInstance().showToast(json.getString("msg"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The search page gets a URL that ends in keyword=, built on the base URL from
     * Analytics.getBaseUrl.
     */
    public static void showSearchDialog(WebView view) {
        final String searchUrl = Analytics.getBaseUrl(view.getContext()) + "/search.html?keyword=";
        PageMessage pageMessage = new PageMessage(PageId.PAGE_ID_SEARCH_VIEW, searchUrl);
        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.SWITCH_PAGE, pageMessage, MessageCenter.MODE_UI);
    }

    public static void showReportDialog(WebView view, JSONObject json) {
        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.SHOW_REPORT_DIALOG, json, MessageCenter.MODE_UI);
    }

    public static void setTabTitle(WebView view, JSONObject json) {
        BrivoViaClientApplication.getInstance().getMessageCenter().sendMessageToView(MessageType.WEBVIEW_EVENT_SET_TAB_TITLE, json, MessageCenter.MODE_UI, view);
    }

    /**
     * Process-wide key/value store shared by setSession and getSession, created with maximum size
     * 1024 * 200 = 204800; as an LruCache it evicts the least recently used entries once that size
     * is passed.
     */
    private static LruCache sessionCache = new SessionLruCache(1024 * 200);

    /**
     * Both key and value must be present as strings; otherwise nothing is stored.
     */
    public static void setSession(WebView view, JSONObject json) {
        try {
            sessionCache.put(json.getString("key"), json.getString("value"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Without callbackId the value is returned directly, null if absent; with callbackId the value
     * goes through sendCallback and the return value is the empty string.
     */
    public static String getSession(WebView view, JSONObject json) {
        boolean flag = true;
        String value = null, msg = "", callbackId = null;
        try {
            if (sessionCache != null) {
                String key = json.getString("key");
                value = (String) sessionCache.get(key);
                if (value != null) {
                    // clearCache makes this a read-once entry: it is removed only when a value was
                    // found, and the value already read is still delivered.
                    if (json.has("clearCache") && json.getBoolean("clearCache")) {
                        sessionCache.remove(key);
                    }
                }
                // Returning here skips the callback path, so synchronous callers never trigger
                // sendCallback.
                if (json.has("callbackId")) {
                    callbackId = json.getString("callbackId");
                } else {
                    return value;
                }
            }
        } catch (JSONException e) {
            msg = e.getMessage();
            flag = false;
            e.printStackTrace();
        }

        // If parsing failed before callbackId was read, callbackId is still null and sendCallback
        // sends nothing, so the error message reaches no page.
        sendCallback((BrowserTab) view, callbackId, flag, msg, value);
        // 通过回调返回, 仍旧返回值
        return "";
    }


    /**
     * The whole request is sent to the view as a JSON string; a null request sends nothing.
     */
    public static void setPackageInfo(WebView view, JSONObject json) {
        if (json != null) {
            BrivoViaClientApplication.getInstance().getMessageCenter().sendMessageToView(MessageType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, json.toString(), MessageCenter.MODE_UI, view);
        }
    }

    /**
     * Counts a stat directly from the page's JSON with no fixed event name; a null request is only
     * logged.
     */
    public static void addStat(WebView view, JSONObject json) {
        if (json != null) {
            IoUtils.addStat(json, null, null, null, null);
        } else {
            Logger.error("jsonObject is null or have no value mapped by 'key'");
        }
    }

    public static void showSlideShow(WebView view, JSONObject json) {
        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.SWITCH_PAGE,
                new PageMessage(PageId.PAGE_ID_SLIDE_SHOW, json), MessageCenter.MODE_UI);
    }

    /**
     * Returns the view's size in density-independent units, falling back to the screen size for
     * any side that is still zero, for example before layout; for example 1080 px at density 3.0
     * gives 360.0.
     */
    private static JSONObject getViewSize(WebView view) {
        JSONObject json = null;

        try {
            float density = view.getResources().getDisplayMetrics().density;
            json = new JSONObject();

            int w = view.getWidth();
            int h = view.getHeight();

            // A view not yet laid out reports width 0; the screen width is used instead so the
            // page still gets a usable number.
            if (w == 0) {
                w = view.getResources().getDisplayMetrics().widthPixels;
            }

            if (h == 0) {
                h = view.getResources().getDisplayMetrics().heightPixels;
            }

            // Dividing by density turns pixels into density-independent units; the result is a
            // float, such as 2160 / 3.0 = 720.0 for the height.
            json.put("width", w / density);
            json.put("height", h / density);

        } catch (JSONException e) {
            e.printStackTrace();
            json = null;
        }
        return json;
    }

    /**
     * 打开/关闭控制台的 log信息
     *
     * @param view
     * @param json {"flag" : true}
     */
    public static void switchWebViewConsoleLog(WebView view, JSONObject json) {
        // The flag is posted through the message center in MODE_POST instead of the UI mode used
        // by most other calls here.
        try {
            boolean flag = json.getBoolean("flag");
            BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.SWITCH_WEBVIEW_CONSOLE_LOG, flag, MessageCenter.MODE_POST);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The worker ReadFileTask receives the request and view, so a read with a callback does not
     * block the calling thread.
     */
    private static void readFileAsync(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new ReadFileTask(json, view));
    }

    /**
     * Resolves path against the web root and reads it with the given encoding only if it stays
     * inside that root; otherwise it logs and returns null.
     */
    private static String readFileSync(WebView view, JSONObject json) {
        String content = null;
        try {
            String root = BrivoViaClientApplication.getInstance().getWebRootPath();
            String filePath = root + json.getString("path");
            // The path is joined to the root by plain string concatenation, so the check below is
            // what stops paths such as ../ from leaving the root.
            if (isInsideDir(root, filePath)) {
                content = CachedFileReader.readFile(filePath, json.getString("encoding"));
            } else {
                Logger.error("readFile path outside template root: " + json.getString("path"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return content;
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first; any
     * IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(filePath).getCanonicalPath();
            // Adding a trailing separator stops a sibling such as /data/webx from passing as
            // inside /data/web; for example /data/web/../secret becomes /data/secret and is
            // rejected.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.equals(base) || target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * With no callbackId the content is returned synchronously; with one, the read is started on a
     * worker and this call returns null at once.
     */
    public static String readFile(WebView view, JSONObject json) {
        try {
            // has throws a NullPointerException on a null request; the broad catch turns that into
            // a null return.
            if (!json.has("callbackId")) {
                return readFileSync(view, json);
            }
            readFileAsync(view, json);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 此方法未实现
     *
     * @param view
     * @param json
     */
    public static void setWebViewState(WebView view, JSONObject json) {
    }

    /**
     * The view must be a BrowserTab; a missing or non-integer threshold is ignored and leaves the
     * current value unchanged.
     */
    public static void setHitPageBottomThreshold(WebView view, JSONObject json) {
        try {
            ((BrowserTab) view).setHitPageBottomThreshold(json.getInt("threshold"));
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Sends the value string as the view's title; a missing value sends nothing.
     */
    public static void setNavTitle(WebView view, JSONObject json) {
        try {
            BrivoViaClientApplication.getInstance().getMessageCenter().sendMessageToView(MessageType.WEBVIEW_EVENT_SET_TITLE, json.getString("value"), MessageCenter.MODE_UI, view);
        } catch (JSONException e) {
            // ignore
        }
    }

    public static void setConfig(WebView view) {
    }

    /**
     * 获取配置信息
     * 所有key:["image_disabled", "ch", "network_type", "h5_api_server", "console_filter", "stat_filter", "console_level", "client_api_server", "image_cache_dir", "uninstall_level"]
     *
     * @param view
     * @param json
     * @return
     */
    public static String getConfig(WebView view, JSONObject json) {
        // With a key, only that setting is returned as a plain string; without one, all settings
        // are returned as a JSON object string.
        String ret;
        try {
            SharedPreferences prefs = BrivoViaClientApplication.getInstance().getPreferences();
            JSONObject object = new JSONObject();

            // A null request, or one without a key, falls through to the full-object branch rather
            // than failing.
            if (json != null && json.has("key")) {
                String key = json.getString("key");
                if ("image_disabled".equals(key)) {
                    ret = prefs.getBoolean("pref_no_images", false) ? "1" : "0";
                } else if ("h5_api_server".equals(key)) {
                    ret = BrivoViaClientApplication.getInstance().getServerUrl();
                } else if ("console_filter".equals(key)) {
                    ret = "";
                } else if ("stat_filter".equals(key)) {
                    ret = "";
                } else if ("console_level".equals(key)) {
                    ret = "";
                } else if ("client_api_server".equals(key)) {
                    ret = BrivoViaClientApplication.getInstance().getServerUrl();
                } else if ("image_cache_dir".equals(key)) {
                    ret = "file://" + AppHelper.getWebImagesDir(BrivoViaClientApplication.getInstance()).getAbsolutePath();
                } else if ("uninstall_level".equals(key)) {
                    ret = ParamStore.get(key);
                } else if ("ch".equals(key)) {
                    ret = AppHelper.getChannelId(BrivoViaClientApplication.getInstance());
                } else if ("network_type".equals(key)) {
                    ret = BrivoViaClientApplication.getInstance().getNetworkMonitor().getNetworkType();
                } else {
                    // An unknown key returns object.toString() of the still-empty object, that is
                    // "{}".
                    ret = object.toString();
                }
            } else {
                // The image preference is turned into the strings "1" or "0", matching the
                // single-key branch above.
                if (prefs.getBoolean("pref_no_images", false)) {
                    object.put("image_disabled", "1");
                } else {
                    object.put("image_disabled", "0");
                }

                object.put("ch", AppHelper.getChannelId(BrivoViaClientApplication.getInstance()));
                object.put("network_type", BrivoViaClientApplication.getInstance().getNetworkMonitor().getNetworkType());
                object.put("h5_api_server", BrivoViaClientApplication.getInstance().getServerUrl());
                object.put("console_filter", "");
                object.put("stat_filter", "");
                object.put("console_level", "");
                object.put("client_api_server", BrivoViaClientApplication.getInstance().getServerUrl());
                object.put("image_cache_dir", "file://" + AppHelper.getWebImagesDir(BrivoViaClientApplication.getInstance()).getAbsolutePath());
                object.put("uninstall_level", ParamStore.get("uninstall_level"));
                ret = object.toString();
            }
        } catch (JSONException e) {
            // On a JSON failure the caller always gets an empty object string, never null.
            ret = "{}";
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * 加密数据，输入data，返回Base64编码后的加密数据字符串
     *
     * @param view
     * @param json
     * @return
     */
    public static String encryptDataSync(WebView view, JSONObject json) {
        // Returns null when data is missing; otherwise the bytes from AppHelper.encode,
        // Base64-encoded.
        String encrypted = null;
        try {
            String data = json.getString("data");
            // getBytes uses the platform default charset, so the bytes for non-ASCII text depend
            // on that default.
            byte[] encrypt = AppHelper.encode(data.getBytes());
            // Base64.DEFAULT inserts line breaks in long output, so the page may receive newlines
            // inside the string.
            encrypted = Base64.encodeToString(encrypt, Base64.DEFAULT);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return encrypted;
    }

    /**
     * Signs the data string with NativeUtil.getMd5Treated; an absent or empty data field is
     * handled below before signing.
     */
    public static String signDataSync(WebView view, JSONObject json) {
        String key = "";

        String result = null;
        try {
            if (json.has("data")) {
                key = json.getString("data");

                // An empty data value is replaced with
                // BrivoViaClientApplication.DEFAULT_SIGN_DATA; a request with no data key at all
                // skips this and signs the initial value of key.
                if (key == null || "".equals(key)) {
                    key = BrivoViaClientApplication.DEFAULT_SIGN_DATA;
                }
            }
            // Runs whether or not data was present, so result is null only when getString throws.
            result = NativeUtil.getMd5Treated(key);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Returns a JSON object keyed by each permission id as a string, holding def and desc from
     * PermissionLookup; ids with no entry are left out.
     */
    public static String getPermissionDesc(WebView view, JSONObject json) {
        String result = "{}";
        try {
            JSONArray ids = json.getJSONArray("ids");
            JSONObject object = new JSONObject();
            for (int i = 0; i < ids.length(); i++) {
                int id = ids.getInt(i);
                KeyValuePair pair = PermissionLookup.lookup(id);
                if (pair != null) {
                    JSONObject obj = new JSONObject();
                    obj.put("def", pair.key);
                    obj.put("desc", pair.value);
                    object.put(String.valueOf(id), obj);
                }
            }
            // result is assigned only after the loop finishes, so any failure partway discards
            // partial output and the caller gets "{}".
            result = object.toString();
        } catch (Exception e) {
            // ignore
        }
        return result;
    }

    /**
     * 获取环境信息
     *
     * @param view
     * @param json
     * @return
     */
    public static String getEnv(WebView view, JSONObject json) {
        // Returns one device or app property named by key as a string; an unknown key or a parse
        // failure returns null.
        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        String value = null;
        try {
            String key = json.getString("key");
            if ("uuid".equals(key)) {
                value = AppHelper.getUuid(application);
            } else if ("imei".equals(key)) {
                value = AppHelper.getDeviceId(application);
            } else if ("model".equals(key)) {
                value = Build.MODEL;
            } else if ("mac".equals(key)) {
                value = application.getMacAddress();
            } else if ("network".equals(key)) {
                value = application.getNetworkMonitor().getNetworkType();
            } else if ("apk_version".equals(key)) {
                value = AppVersionHelper.getVersionName(application);
            } else if ("version_code".equals(key)) {
                value = String.valueOf(AppVersionHelper.getVersionCode(application));
            } else if ("template_version".equals(key)) {
                value = AppHelper.getTemplateVersion(application);
            } else if ("system_version".equals(key)) {
                value = Build.VERSION.RELEASE;
            } else if ("cpu_cores".equals(key)) {
                value = String.valueOf(IoUtils.getCpuCores());
            } else if ("cpu_freq".equals(key)) {
                value = String.valueOf(IoUtils.getCpuFrequency());
            } else if ("webview_real_width".equals(key)) {
                value = String.valueOf(view.getResources().getDisplayMetrics().widthPixels);
            } else if ("webview_real_height".equals(key)) {
                value = String.valueOf(view.getResources().getDisplayMetrics().heightPixels);
            } else if ("density".equals(key)) {
                value = String.valueOf(view.getResources().getDisplayMetrics().density);
            } else if ("webview_dimension_width".equals(key)) {
                // The dimension keys go through getViewSize, so they are in density-independent
                // units, while the real_width and real_height keys above are raw screen pixels.
                JSONObject objSize = getViewSize(view);
                if (objSize != null) {
                    value = String.valueOf(objSize.get("width"));
                }
            } else if ("webview_dimension_height".equals(key)) {
                JSONObject objSize = getViewSize(view);
                if (objSize != null) {
                    value = String.valueOf(objSize.get("height"));
                }
            } else if ("ram_total".equals(key)) {
                value = String.valueOf(IoUtils.getTotalRam());
            } else if ("storage_external".equals(key)) {
                value = String.valueOf(IoUtils.getExternalStorage());
            } else if ("storage_internal".equals(key)) {
                value = String.valueOf(IoUtils.getInternalStorage());
            } else if ("storage_total".equals(key)) {
                value = String.valueOf(IoUtils.getTotalStorage());
            } else if ("mode".equals(key)) {
                // The mode is prod only when the api_host string resource equals the fixed host
                // string here exactly; any other value, including a trailing slash, gives dev.
                String url = application.getString(R.string.api_host);
                value = "http://assistant.example".equals(url) ? "prod" : "dev";
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return value;
    }

    /**
     * LotteryStateTask runs on a worker thread with the request and view.
     */
    public static void setLotteryState(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new LotteryStateTask(json, view));
    }

    /**
     * 设置游戏详情页是否可以滚动
     *
     * @param view
     * @param json
     */
    public static void setGameDetailPageScroll(WebView view, JSONObject json) {
        BrivoViaClientApplication.getInstance().getMessageCenter().sendMessageToView(MessageType.GAME_DETAIL_VIEW_PAGE_CAN_SCROLL, json, MessageCenter.MODE_UI, view);
    }

    /**
     * 设置默认操作行为状态
     *
     * @param view
     * @param json
     */
    public static void setNativeDefaultActionState(WebView view, JSONObject json) {
        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.NATIVE_DEFAULT_ACTION_STATE, json, MessageCenter.MODE_UI);
    }

    /**
     * Defers BrowserRefreshTask by 2000 ms on the main thread, so it runs after the current bridge
     * call has returned.
     */
    public static void hackDestroyWebView(WebView view) {
        // 延迟 2 秒后执行
        AppExecutor.postToMainDelayed(2000L, new BrowserRefreshTask(view));
    }

    public static void getInstalledApp(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new InstalledGamesTask(json, view));
    }

    /**
     * Takes the reply object to fill, the page's request (params, which must hold giftInfo) and
     * the server response, and returns the genCallbackJson wrapper around reply.
     */
    static JSONObject handleBookGiftResult(JSONObject reply, JSONObject params, JSONObject response) {
        String message = "";
        boolean result = true;
        JSONObject dataJSON = null;
        try {
            JSONObject giftJSON = params.getJSONObject("giftInfo");

            // The server's data object is copied into reply before the state check, so the page
            // sees it even when the code is not a success.
            if (response.has("data")) {
                dataJSON = response.getJSONObject("data");
                reply.put("data", dataJSON);
            }

            JSONObject state = response.getJSONObject("state");
            String respCode = state.getString("code");

            reply.put("code", respCode);

            // The code is matched by prefix, so any code that begins with ApiResultCode.SUCCESS
            // counts as success.
            if (respCode.startsWith(ApiResultCode.SUCCESS) && giftJSON != null) {

                if (dataJSON != null && dataJSON.has("getStartTime")) {
                    Logger.debug("resultjSON has getStartTime, begin to insert data to database");
                    GameRecord record = buildGameRecord(giftJSON);
                    if (record != null) {
                        // 提前 30 分钟
                        record.notifyTime = IoUtils.getLong(dataJSON, "getStartTime") - 1800000L;
                        GameRecordManager.getInstance().addRecord(record);//插入数据
                        IoUtils.addStat(params, "btn_bookgift", null, null, null);
                    }
                }
            } else {
                result = false;
                message = (state.has("msg")) ? state.getString("msg") : "";
            }
        } catch (Exception e) {
            result = false;
            message = e.getMessage();
            e.printStackTrace();
        }
        // result stays true on success even if no getStartTime was given and so no record was
        // saved.
        return genCallbackJson(result, message, reply);
    }

    public static void subscribeGift(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new GiftSubscribeTask(json, view));
    }

    /**
     * Returns null only if building throws; optional fields that are absent default to 0 or the
     * empty string.
     */
    private static GameRecord buildGameRecord(JSONObject jObj) {
        GameRecord record = null;
        try {
            record = new GameRecord();
            record.sceneId = IoUtils.getLong(jObj, "sceneId");
            // gameId is read as a long and narrowed to int, so values beyond the int range wrap.
            record.gameId = (jObj.has("gameId")) ? (int) IoUtils.getLong(jObj, "gameId") : 0;
            record.name = (jObj.has("name")) ? jObj.getString("name") : "";
            record.body = (jObj.has("body")) ? jObj.getString("body") : "";
            record.icon = (jObj.has("icon")) ? jObj.getString("icon") : "";
            record.extra = "";
            // subscribeValid becomes 1 for true and 0 for false, and is left at the GameRecord
            // default when absent.
            if (jObj.has("subscribeValid")) {
                boolean valid = jObj.getBoolean("subscribeValid");
                record.subscribeValid = (valid) ? 1 : 0;
            }

            // The icon is copied out of the web cache only when a URL was given, and iconPath gets
            // whatever copyFromWebCache returns.
            if (!record.icon.equals("")) {
                record.iconPath = AppHelper.copyFromWebCache(record.icon);
            }

        } catch (Exception e) {
            record = null;
            e.printStackTrace();
        }
        return record;
    }

    /**
     * On a success code, deletes the local booking record and its notification for the sceneId;
     * otherwise returns result false with the server's msg.
     */
    static JSONObject handleUnbookGiftResult(JSONObject reply, JSONObject params, JSONObject response) {
        String message = "";
        boolean result = true;
        try {
            JSONObject giftJSON = params.getJSONObject("giftInfo");
            JSONObject state = response.getJSONObject("state");
            long sceneId = IoUtils.getLong(giftJSON, "sceneId");
            // sceneId is put into the reply as a string even though it was read as a long above
            // for the local deletions.
            reply.put("sceneId", giftJSON.getString("sceneId"));
            if (state != null && state.has("code")) {
                String respCode = state.getString("code");
                reply.put("code", respCode);
                if (respCode.startsWith(ApiResultCode.SUCCESS)) {
                    // Removing the record and deleting notifications by target sceneId with 0 runs
                    // only after the server confirms, so a failed cancel keeps the local reminder.
                    GameRecordManager.getInstance().removeRecord(sceneId);
                    BrivoViaClientApplication.getInstance().getDataManager().getNotificationTable().deleteNotificationByTarget(sceneId, 0);
                    IoUtils.addStat(params, "btn_unbookgift", null, null, null);
                } else {
                    result = false;
                    message = state.has("msg") ? state.getString("msg") : "";
                }
            }
        } catch (Exception e) {
            result = false;
            message = e.getMessage();
            e.printStackTrace();
        }

        return genCallbackJson(result, message, reply);
    }


    static void notifyGiftStateChange(JSONObject json) throws JSONException {
        if (json != null) {
            BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.GIFT_STATE_CHANGE, json.getJSONObject("data"), MessageCenter.MODE_UI);
        }
    }

    /**
     * 预约取消
     */
    public static void unsubscribeGift(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new UnsubscribeGiftTask(json, view));
    }

    // 取消接口使用 sceneIds 参数，其它接口使用 sceneId
    static JSONObject requestSceneAction(WebView view, JSONObject json, String api) {
        // Sends sceneId plus an optional userInput as content to the given API and returns the
        // parsed response; a null request or any failure returns null.
        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        try {
            JSONObject resultObject = new JSONObject();
            if (json != null) {
                String sceneId = null;
                JSONObject reqJson = new JSONObject();
                sceneId = json.getString("sceneId");
                if (api.contains("op.ka.activity.cancel")) {
                    reqJson.put("sceneIds", sceneId);
                } else {
                    reqJson.put("sceneId", sceneId);
                }
                if (json.has("userInput")) {
                    reqJson.put("content", json.getString("userInput"));
                }
                resultObject = ApiUrls.request(reqJson, application, api);
                Logger.debug("resultObject : " + resultObject);

                return resultObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Gifts built here get pickupType 1, the same as dug gifts, while registered gifts get 0.
     */
    private static MyGiftInfo buildGetGiftInfo(JSONObject jsonObj) {
        MyGiftInfo myGift = null;
        try {
            myGift = new MyGiftInfo();
            fillGiftInfo(myGift, jsonObj);
            myGift.pickupType = 1;

        } catch (Exception e) {
            e.printStackTrace();
            myGift = null;
        }
        return myGift;
    }

    /**
     * Like the book handler, but on success saves a MyGiftInfo whose giftCode is the server's data
     * object serialized to a string.
     */
    static JSONObject handleGetGiftResult(JSONObject reply, JSONObject params, JSONObject response) {
        String message = "";
        boolean result = true;
        JSONObject dataJSON = null;
        try {
            JSONObject giftJSON = params.getJSONObject("giftInfo");

            if (response.has("data")) {
                dataJSON = response.getJSONObject("data");
                reply.put("data", dataJSON);
            }

            JSONObject state = response.getJSONObject("state");

            if (state != null) {
                String respCode = state.getString("code");
                reply.put("code", respCode);
                // The code is matched by prefix, the same as the other handlers.
                if (respCode.startsWith(ApiResultCode.SUCCESS)) {
                    MyGiftInfo myGift = buildGetGiftInfo(giftJSON);
                    if (myGift != null) {
                        // A success without data leaves giftCode null, which readGiftInfo later
                        // returns to the page as the empty string.
                        myGift.giftCode = dataJSON != null ? dataJSON.toString() : null;
                        GameRecordManager.getInstance().addGift(myGift);
                        IoUtils.addStat(params, "btn_getgift", null, null, null);
                    }
                } else {
                    result = false;
                    message = (state.has("msg")) ? state.getString("msg") : "";
                }
            }
        } catch (Exception e) {
            result = false;
            message = e.getMessage();
            e.printStackTrace();
        }
        return genCallbackJson(result, message, reply);
    }

    /**
     * 领取礼包
     */
    public static void getGift(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new GetGiftTask(json, view));
    }

    /**
     * Registered gifts get pickupType 0; otherwise they are built exactly like the other gift
     * records.
     */
    private static MyGiftInfo buildRegisterGiftInfo(JSONObject jsonObj) {
        MyGiftInfo myGift = null;
        try {
            myGift = new MyGiftInfo();
            fillGiftInfo(myGift, jsonObj);
            myGift.pickupType = 0;

        } catch (Exception e) {
            e.printStackTrace();
            myGift = null;
        }
        return myGift;
    }

    /**
     * Same flow as handleGetGiftResult, but builds a pickupType 0 gift and counts no stat.
     */
    static JSONObject handleRegisterGiftResult(JSONObject reply, JSONObject params, JSONObject response) {
        String message = "";
        boolean result = true;
        JSONObject dataJSON = null;
        try {
            JSONObject giftJSON = params.getJSONObject("giftInfo");

            if (response.has("data")) {
                dataJSON = response.getJSONObject("data");
                reply.put("data", dataJSON);
            }

            JSONObject state = response.getJSONObject("state");

            if (state != null) {
                String respCode = state.getString("code");
                reply.put("code", respCode);
                if (respCode.startsWith(ApiResultCode.SUCCESS)) {
                    MyGiftInfo myGift = buildRegisterGiftInfo(giftJSON);
                    if (myGift != null) {
                        myGift.giftCode = dataJSON != null ? dataJSON.toString() : null;
                        GameRecordManager.getInstance().addGift(myGift);
                    }
                } else {
                    result = false;
                    message = (state.has("msg")) ? state.getString("msg") : "";
                }
            }
        } catch (Exception e) {
            result = false;
            message = e.getMessage();
            e.printStackTrace();
        }
        return genCallbackJson(result, message, reply);
    }

    public static void registerGift(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new RegisterGiftTask(json, view));
    }

    /**
     * Copies gift fields from the page's giftInfo; exceptions are only printed, so a gift filled
     * partway is still returned and saved.
     */
    private static void fillGiftInfo(MyGiftInfo myGift, JSONObject jsonObj) {
        try {
            if (myGift != null) {
                myGift.giftId = IoUtils.getLong(jsonObj, "sceneId");
                myGift.gameId = (jsonObj.has("gameId")) ? (int) IoUtils.getLong(jsonObj, "gameId") : 0;
                myGift.title = (jsonObj.has("name")) ? jsonObj.getString("name") : "";
                myGift.summary = (jsonObj.has("body")) ? jsonObj.getString("body") : "";
                myGift.iconUrl = (jsonObj.has("icon")) ? jsonObj.getString("icon") : "";
                // The exchange window defaults to 0 at both ends when the server leaves it out.
                myGift.validTimeBegin = (jsonObj.has("exchangeStarttime")) ? IoUtils.getLong(jsonObj, "exchangeStarttime") : 0;
                myGift.validTimeEnd = (jsonObj.has("exchangeEndtime")) ? IoUtils.getLong(jsonObj, "exchangeEndtime") : 0;
                // expiredFlag is the inverse of exchangeValid: true gives 0, false gives 1.
                if (jsonObj.has("exchangeValid")) {
                    boolean valid = jsonObj.getBoolean("exchangeValid");
                    myGift.expiredFlag = (valid) ? 0 : 1;
                }

                if (!myGift.iconUrl.equals("")) {
                    myGift.iconDestPath = AppHelper.copyFromWebCache(myGift.iconUrl);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dug gifts use pickupType 1, the same as gifts received through getGift.
     */
    private static MyGiftInfo buildDigGiftInfo(JSONObject jsonObj) {
        MyGiftInfo myGift = null;
        try {
            myGift = new MyGiftInfo();
            fillGiftInfo(myGift, jsonObj);
            myGift.pickupType = 1;
        } catch (Exception e) {
            e.printStackTrace();
            myGift = null;
        }
        return myGift;
    }

    /**
     * On success it replaces any stored gift with the same giftId, so digging again keeps just one
     * entry per sceneId.
     */
    static JSONObject handleDigGiftResult(JSONObject reply, JSONObject params, JSONObject response) {
        String message = "";
        boolean result = true;
        JSONObject dataJSON = null;
        try {
            JSONObject digJSON = params.getJSONObject("giftInfo");

            if (response.has("data")) {
                dataJSON = response.getJSONObject("data");
                reply.put("data", dataJSON);
            }

            JSONObject state = response.getJSONObject("state");
            String respCode = state.getString("code");

            reply.put("code", respCode);

            if (respCode.startsWith(ApiResultCode.SUCCESS)) {
                // giftName is set to the empty string in the reply whenever the code is a success.
                reply.put("giftName", "");

                MyGiftInfo myGift = buildDigGiftInfo(digJSON);
                if (myGift != null) {
                    myGift.giftCode = dataJSON != null ? dataJSON.toString() : null;
                    GameRecordManager mngr = GameRecordManager.getInstance();
                    // The removal runs before the add, so the new gift code replaces the old entry
                    // instead of sitting next to it.
                    mngr.removeGift(myGift.giftId);
                    mngr.addGift(myGift);

                    IoUtils.addStat(params, "btn_diggift", null, null, null);
                }
            } else {
                result = false;
                message = state.has("msg") ? state.getString("msg") : "";
            }
        } catch (Exception e) {
            result = false;
            message = e.getMessage();
            e.printStackTrace();
        }
        return genCallbackJson(result, message, reply);
    }

    /**
     * 挖坑
     */
    public static void dredgeGift(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new DredgeGiftTask(json, view));
    }

    /**
     * Unlike requestSceneAction, this sends only sceneId, with no userInput and no sceneIds
     * variant; it returns null for a null request or any failure.
     */
    static JSONObject callDredgeServer(WebView view, JSONObject json, String api) {
        BrivoViaClientApplication application = BrivoViaClientApplication.getInstance();
        if (json != null) {
            try {
                JSONObject resultObject = new JSONObject();
                JSONObject reqJson = new JSONObject();
                reqJson.put("sceneId", json.getString("sceneId"));
                resultObject = ApiUrls.request(reqJson, application, api);
                Logger.debug("Dregitf call server  , Result :" + resultObject);

                return resultObject;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Returns the stored giftCode, or the empty string when no gift or code is found or the
     * request cannot be parsed.
     */
    public static String readGiftInfo(WebView view, JSONObject json) {
        try {
            Logger.debug("call readGiftInfo");
            if (json != null) {
                long sceneId = IoUtils.getLong(json, "sceneId");
                int recordId = 0;
                if (json.has("storeId")) {
                    recordId = json.getInt("storeId");
                }

                MyGiftInfo myGift = null;
                // A non-zero storeId looks up the gift by its local record id; only when it is 0
                // or absent is sceneId used, through getGiftByGiftId.
                if (recordId != 0) {
                    myGift = BrivoViaClientApplication.getInstance().getDataManager().getMyGiftTable().getGiftById(recordId);

                } else {
                    myGift = BrivoViaClientApplication.getInstance().getDataManager().getMyGiftTable().getGiftByGiftId(sceneId);
                }
                // The code is the server's data JSON saved by the handlers above, returned as the
                // raw string.
                return myGift != null && myGift.giftCode != null ? myGift.giftCode : "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Opens url with optional params and options; unless a URL rule claims it first, the target
     * chosen by resolveTarget picks a dispatch: reload in place, dialog page, system browser,
     * forum page, or a named page type.
     */
    public static void openWindow(WebView view, JSONObject json) {
        JSONObject realParams = null;
        JSONObject options = null;

        try {
            String url = null;

            if (json.has("url")) {
                url = json.getString("url");
            }
            // Query parameters are parsed from the original url before lookupUrlWithParams strips
            // them, so resolveTarget can still read pageType from them.
            JSONObject params = AppHelper.parseQueryParams(url);

            if (json.has("params")) {
                realParams = json.getJSONObject("params");
            } else {
                realParams = new JSONObject();
            }

            if (json.has("options")) {
                options = json.getJSONObject("options");
            }

            boolean handled = false;

            // Only http(s) URLs opened from a page in a browser tab go to UrlRuleManager; local
            // and relative URLs always take the dispatch below.
            if (url != null && url.startsWith("http") && BrowserTab.isInBrowserTab(view)) {
                // 只有一般网页才交给 UrlRuleManager 处理
                String from = view.getUrl();
                handled = UrlRuleManager.handleUrl(url, from);
            }

            // handled stays false whenever UrlRuleManager is skipped or declines the URL.
            if (!handled) {
                // 如果没有被处理
                final String pageType = resolveTarget(url, params, json);
                url = lookupUrlWithParams(url, params, realParams);

                // self reloads the calling view with the rebuilt URL rather than opening anything
                // new.
                if ("self".equals(pageType)) {
                    view.loadUrl(url);
                } else if ("blank".equals(pageType)) {
                    // The dialog page receives the URL, the owner view, any options and any
                    // callbackId, so it can call back into the page that opened it.
                    HashMap<String, Object> data = new HashMap<String, Object>(4);

                    data.put("url", url);
                    data.put("owner", view);
                    data.put("options", options);

                    if (json.has("callbackId")) {
                        data.put("callbackId", json.getString("callbackId"));
                    }

                    PageMessage pageMessage = new PageMessage(PageId.PAGE_ID_WEB_DIALOG_PAGE, data);
                    BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.SWITCH_PAGE, pageMessage, MessageCenter.MODE_UI);
                } else if ("system".equals(pageType)) {
                    AppHelper.openInBrowser(url);
                } else if ("browser".equals(pageType)) {
                    BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.SWITCH_PAGE,
                            new PageMessage(PageId.PAGE_ID_FORUM, url), MessageCenter.MODE_UI);
                } else {
                    // Any other target, including the default common, is passed to
                    // AppHelper.dispatchPageSwitch with the merged parameters.
                    AppHelper.dispatchPageSwitch(pageType, realParams, url);
                }
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    /**
     * Merges the URL's own query parameters into realParams, resolves root-relative paths,
     * rebuilds the query and maps the result through UrlResolver; a null url is returned as null.
     */
    public static String lookupUrlWithParams(String url, JSONObject params, JSONObject realParams) {
        if (url != null) {
            final UrlResolver urlResolver = BrivoViaClientApplication.getInstance().getUrlResolver();

            if (params != null) {
                try {
                    // Values from the URL's own query overwrite keys of the same name in
                    // realParams, since they are put last.
                    JSONArray jsonArray = params.names();
                    if (jsonArray != null) {
                        final int size = jsonArray.length();
                        for (int i = 0; i < size; i++) {
                            final String key = jsonArray.getString(i);
                            realParams.put(key, params.getString(key));
                        }
                    }
                } catch (JSONException e) {
                    // ignore
                }
            }

            // A path starting with / is joined to the web root path, so /game.html becomes the
            // root followed by /game.html.
            if (url.startsWith("/")) {
                url = BrivoViaClientApplication.getInstance().getWebRootPath() + url;
            }

            // The old query is cut off here because all its parameters are already merged into
            // realParams and added back below.
            int pos = url.indexOf("?");
            if (pos != -1) {
                url = url.substring(0, pos);
            }

            // The new query comes only from realParams; a null result from buildQueryString leaves
            // the URL with no query.
            String currentParams = AppHelper.buildQueryString(realParams);
            if (currentParams != null) {
                url += currentParams;
            }

            url = urlResolver.resolve(url);
            if (url.startsWith("/")) {
                url = "file://" + url;
            }
        }

        return url;
    }

    /**
     * Picks the page type: an explicit target in the request wins, then a pageType query
     * parameter, else common.
     */
    private static String resolveTarget(String url, JSONObject params, JSONObject json) {
        String pageType = null;
        try {
            if (json != null && json.has("target")) {
                pageType = json.getString("target");
            } else if (url != null && url.contains("pageType") && params != null && params.has("pageType")) {
                pageType = params.getString("pageType");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // A parse failure also lands here, so the caller always gets a non-null type.
        if (pageType == null) {
            pageType = "common";
        }

        return pageType;
    }

    /**
     * The whole request goes with the pop-page message on the UI thread.
     */
    public static void closeWindow(WebView view, JSONObject json) {
        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.POP_PAGE, json, MessageCenter.MODE_UI);
    }

    /**
     * Copies the trimmed value to the clipboard, using ClipData on API 11 and above and the older
     * text clipboard below that; a missing value does nothing.
     */
    @SuppressLint("NewApi")
    public static void setClipboard(WebView view, JSONObject json) {
        try {
            String value = null;
            if (json.has("value")) {
                value = json.getString("value");
            }
            // Only a present value is copied, so a request without value leaves the clipboard as
            // it was.
            if (value != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    ClipboardManager cp = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cp.setPrimaryClip(ClipData.newPlainText(null, value.trim()));
                    Logger.debug("setClipboard 11+ :" + value.trim());

                } else {
                    android.text.ClipboardManager cp = (android.text.ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                    cp.setText(value.trim());
                    Logger.debug("setClipboard 11- :" + value.trim());
                }
            }
        } catch (JSONException e) {
            Logger.error("could not get data from webview :" + json + " , " + e);
        }
    }

    /**
     * Returns the clipboard text, or the empty string when the newer clipboard has no primary
     * clip.
     */
    @SuppressLint("NewApi")
    public static String getClipboard(WebView view) {
        String result = "";

        // Android API 11 brought ClipData; older releases only offer the text clipboard used in
        // the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            ClipboardManager cp = (ClipboardManager) view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

            if (cp.hasPrimaryClip()) {
                final ClipData clipData = cp.getPrimaryClip();
                final ClipData.Item item = clipData.getItemAt(0);
                if (clipData.getDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                    final CharSequence text = item.getText();
                    if (text != null) {
                        Logger.debug("get from clipboard!!! ");
                        text.toString();
                    }
                }

                // Only the first clip item is read, and coerceToText turns non-text items such as
                // URIs or intents into text as well.
                result = item.coerceToText(view.getContext()).toString();
            }
        } else {
            android.text.ClipboardManager cp = (android.text.ClipboardManager)
                    view.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // The older branch trims the text, while the API 11+ branch above returns it
            // untrimmed.
            result = cp.getText().toString().trim();
        }
        Logger.debug("get Clipboard result: " + result);

        return result;
    }

    /**
     * FollowGameTask runs on a worker thread with the request and the view.
     */
    public static void followApp(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new FollowGameTask(json, view));
    }

    public static void unfollowApp(WebView view, JSONObject json) {
        AppExecutor.runOnWorker(new UnfollowGameTask(json, view));
    }

    /**
     * 游戏是否被关注 拿gameId 取 关注管理里面判断
     */
    public static String isFollowApp(WebView view, JSONObject json) {
        // Returns "true" when the game in gameInfo.key.gameId is followed, and the empty string
        // otherwise, never "false".
        String result = "";
        try {
            if (json != null) {
                int gameId = json.getJSONObject("gameInfo").getJSONObject("key").getInt("gameId");
                FollowManager followMngr = FollowManager.getInstance();
                if (followMngr.isFollowed(gameId)) {
                    result = "true";
                }
            }
        } catch (JSONException e) {
            // ignore
        }

        return result;
    }

    /**
     * 请求服务器数据
     */
    public static void DataApi(WebView view, JSONObject json) {
        // Server data requests are handled entirely by DataApiHandler with the same view and
        // request.
        DataApiHandler.handle(view, json);
    }


    /**
     * The write runs on a worker through SetCacheStringTask; a null request is ignored.
     */
    public static void setCache(WebView view, JSONObject json) {
        if (json != null) {
            AppExecutor.runOnWorker(new SetCacheStringTask(json));
        }
    }

    /**
     * Reads a string from the application's TimedCache; a null request, a missing key or any
     * failure returns the empty string.
     */
    public static String getCache(WebView view, JSONObject json) {
        String value = "";
        if (json != null) {
            TimedCache cache = BrivoViaClientApplication.getInstance().getTimedCache();
            try {
                String key = null;
                if (json.has("key")) {
                    key = json.getString("key");
                }
                if (key != null) {
                    value = cache.get(key);
                    // clearCache removes the entry after it is read, so the value already read is
                    // still returned.
                    if (json.has("clearCache") && json.getBoolean("clearCache")) {
                        cache.remove(key);
                    }
                }
            } catch (Exception e) {
// ignore
            }
        }
        return value;
    }

    /**
     * 手动统计时设置当前页面使用
     */
    public static void setPageActionStat(WebView view, JSONObject json) {
        // has throws on a null request; the value is stored with commit, which writes
        // synchronously on the calling thread.
        if (json.has("value")) {
            try {
                Logger.debug("setPageActionStat>>>>" + json.getString("value"));
                BrivoViaClientApplication
                        .getInstance()
                        .getPreferences()
                        .edit()
                        .putString("open_game_detail_page_from_which_page",
                                json.getString("value"))
                        .commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Builds the standard reply {data, result, msg}; org.json drops a key whose value is null, so
     * null data or message leaves that key out.
     */
    public static JSONObject genCallbackJson(boolean result, String message, Object object) {
        JSONObject json = new JSONObject();
        try {
            json.put("data", object);
            json.put("result", result);
            json.put("msg", message);
        } catch (JSONException e) {
            Logger.error("callbackJS error:" + e);
        }
        return json;
    }

    /**
     * A null callbackId sends nothing, which lets callers pass it through without their own check.
     */
    static void sendCallback(BrowserTab browserTab, String callbackId, boolean result, String message, Object object) {
        if (callbackId != null) {
            JsBridgeHelper.sendJsCallback(browserTab, callbackId, genCallbackJson(result, message, object));
        }
    }

    /**
     * Reads base (required) and pkg (optional) from the game JSON; a missing base gives -1.
     */
    public static int getPlayType(JSONObject json) {
        int type = -1;
        if (json != null) {
            try {
                JSONObject baseObj = json.getJSONObject("base");
                JSONObject pkgObj = json.has("pkg") ? json.getJSONObject("pkg") : null;
                type = getPlayType(baseObj, pkgObj);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return type;
    }

    /**
     * Normalizes playType: 0 or 1 becomes 1 if a pkg object exists and 0 if not; -1 becomes 2 if
     * base has serverUrl, else 0; any other number becomes 0, and a missing playType gives -1.
     */
    public static int getPlayType(JSONObject baseObj, JSONObject pkgObj) {
        int type = -1;

        try {
            type = baseObj.getInt("playType");
            // For example playType 0 with a pkg object gives 1, and playType 1 without one gives
            // 0.
            if (type == 0 || type == 1) {
                if (pkgObj != null) {
                    type = 1;
                } else {
                    type = 0;
                }
            } else if (type == -1) {
                // 如果是-1，在根据字段判断时候有serverUrl
                if (baseObj.has("serverUrl")) {
                    // For example playType -1 with serverUrl present gives 2.
                    type = 2;
                } else {
                    type = 0;
                }
            } else {
                type = 0;
            }
        } catch (JSONException e) {
            type = -1;
            e.printStackTrace();
        }
        return type;
    }

	public static void registerEvent(WebView view, JSONObject json) {
	}

	public static void unregisterEvent(WebView view, JSONObject json) {
	}

	/**
	 * The request is posted through the message center in MODE_POST as a triggered-event message.
	 */
	public static void triggerEvent(WebView view, JSONObject json) {
		BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.WEBVIEW_EVENT_TRIGGERED, json, MessageCenter.MODE_POST);
	}

	/**
	 * DownloadImageTask runs on a worker thread with the request and the view.
	 */
	public static void downloadImage(WebView view, JSONObject json) {
		AppExecutor.runOnWorker(new DownloadImageTask(json, view));
	}

    /**
     * Starts an update check from the MainActivity instance, passing false to check.
     */
    public static void checkClientUpdate(WebView view) {
       new UpdateChecker(MainActivity.getInstance()).check(false);
    }
}
