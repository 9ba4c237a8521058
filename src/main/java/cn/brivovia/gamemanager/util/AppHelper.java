/*
 * Static helpers shared across the app: cached identity values (template version, session id,
 * version name, device id, channel id), storage directories, WebView setup, game-icon loading,
 * page navigation messages and URL/JSON conversions. Most values live in static fields that are
 * filled on the first call and reused for the life of the process. Several are also written to the
 * application's SharedPreferences, so later launches skip the slower source such as a file, an
 * asset or a system service. Channel decoding and device-id encoding both pass through CipherUtil
 * with the shared xorKey array, and channel decryption is serialized on decryptLock.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RadioButton;

import cn.crypto.core.CipherUtil;
import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.base.net.NetworkUtils;
import cn.brivovia.gamemanager.common.cache.BitmapCache;
import cn.brivovia.gamemanager.common.message.IndexSwitchMessage;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.browser.config.BrowserConfig;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gamemanager.system.page.auxiliary.GamePageWebViewClient;
import cn.brivovia.gamemanager.system.ui.BitmapHolder;
import cn.brivovia.gameqq.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the fields below act as process-wide caches. Only setTemplateVersion
 * overwrites one of them from outside; the others change only through their lazy getters.
 */
public class AppHelper {
    /**
     * Copied once from the application's session id and never refreshed by getSessionSi.
     * appendUserAgentInfo reads the session id from the application directly instead of using this
     * copy.
     */
    private static String sessionSi;
    private static File giftImagesDir;
    private static File imagesDir;
    private static File favImagesDir;
    private static File packetImagesDir;
    private static File webImagesDir;
    private static String versionName;
    private static File upgradeDir;
    private static File apksDir;
    private static File commonGameImagesDir;
    private static String channelId;
    private static String deviceId;
    private static String encodedDeviceId;
    private static String templateVersion;

    public static void setTemplateVersion(String version) {
        templateVersion = version;
    }

    /**
     * Lookup order is the static field, then the "pref_template_version" preference, then the text
     * of files/html/version, which is then saved back into the preference. If all three are empty
     * the method returns "", and because "" counts as unset the next call tries the preference and
     * file again.
     */
    public static String getTemplateVersion(Context context) {
        if (templateVersion == null || "".equals(templateVersion)) {
            BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            templateVersion = app.getPreferences().getString("pref_template_version", "");
            FileInputStream fis = null;
            // The file is only read when the preference holds nothing, so a version saved earlier
            // always wins over the file on disk.
            if (templateVersion.length() == 0) {
                try {
                    File file = new File(context.getFilesDir(), "html/version");
                    if (file.exists()) {
                        fis = new FileInputStream(file);
                        templateVersion = String.valueOf(IoUtils.readStream(fis));
                        // commit() writes synchronously, so the value is on disk before the stream
                        // is closed and the method returns.
                        app.getPreferences().edit().putString("pref_template_version", templateVersion).commit();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } finally {
                    IoUtils.closeQuietly(fis);
                }
            }
        }
        return templateVersion;
    }

    /** A random id made on first use and kept in the preferences. */
    public static String getUuid(Context context) {
        // The id is generated only when the preference is missing, so it stays the same across
        // launches until the app's preferences are cleared. Each call reads the preference again
        // instead of caching the id in a static field.
        SharedPreferences prefs = BrivoViaClientApplication.getInstance().getPreferences();
        String uuid = prefs.getString("pref_uuid", null);
        if (uuid == null) {
            uuid = java.util.UUID.randomUUID().toString();
            prefs.edit().putString("pref_uuid", uuid).commit();
        }
        return uuid;
    }

    public static String getSessionSi(Context context) {
        // The id is cached only once it is non-null. If the application has no session id yet,
        // each call asks again.
        if (sessionSi == null) {
            BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            sessionSi = app.getSessionId();
        }
        return sessionSi;
    }

    public static String getVersionName(Context context) {
        // A failed lookup returns "unknown version" without storing it, so a later call repeats
        // the package query. A successful lookup is cached permanently.
        if (versionName == null) {
            PackageManager pm = context.getPackageManager();
            try {
                PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 16384);
                versionName = pi.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return "unknown version";
            }
        }
        return versionName;
    }

    public static String getDeviceId(Context context) {
        // The TelephonyManager result is stored as-is. A null result leaves the field null, so the
        // system query runs again on the next call.
        if (deviceId == null) {
            BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
            deviceId = tm.getDeviceId();
        }
        return deviceId;
    }

    public static String getEncodedDeviceId(Context context) {
        // Pipeline: UTF-8 bytes, then encode (CipherUtil.encrypt with xorKey), then
        // Base64.DEFAULT, then line breaks stripped. A null or empty device id is cached as "". If
        // any step throws, the field stays null and the whole sequence is retried on the next
        // call.
        if (encodedDeviceId == null) {
            String id = getDeviceId(context);
            if (id == null || id.length() == 0) {
                encodedDeviceId = "";
            } else {
                try {
                    byte[] bytes = id.getBytes("utf-8");
                    byte[] bytes2 = encode(bytes);
                    encodedDeviceId = new String(Base64.encode(bytes2, Base64.DEFAULT), "utf-8");
                    // Base64.DEFAULT wraps its output with newlines. Removing every run of CR/LF
                    // leaves the encoded id as a single token.
                    encodedDeviceId = encodedDeviceId.replaceAll("(\r?\n)+", "");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return encodedDeviceId;
    }

    /**
     * Guards the check-and-fill of channelId, so threads calling at the same time on first use
     * read and decode the asset only once.
     */
    private static final Object channelLock = new Object();

    /**
     * Lookup order is the static field, then the "pref_channel_id" preference, then the first line
     * of the bundled config asset, decoded. Only a decoded value is persisted. The "unknown"
     * fallback is cached in memory only, so the asset is read again on the next launch.
     */
    public static String getChannelId(Context context) {
        synchronized (channelLock) {
            if (channelId == null) {
                BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
                channelId = app.getPreferences().getString("pref_channel_id", null);
                if (channelId == null) {
                    BufferedReader reader = null;
                    try {
                        reader = new BufferedReader(new InputStreamReader(context.getAssets().open("UCGameConfig.ini")));
                        String line = reader.readLine();
                        if (line != null) {
                            // decryptLock is taken inside channelLock here, while
                            // readChannelFromApk takes decryptLock alone. The locks are therefore
                            // always acquired in the same order. The decrypted text is read back
                            // from the same array, so decrypt works on the bytes in place.
                            synchronized (decryptLock) {
                                byte[] bytes = Base64.decode(line, Base64.DEFAULT);
                                CipherUtil.decrypt(bytes, xorKey);
                                // The payload skips the first 8 and the last 2 decrypted bytes; a
                                // 30-byte buffer yields the 20 characters from index 8 to 27. The
                                // text after the first '=' is kept. If there is no '=', index 1
                                // does not exist and the exception is caught below, so the channel
                                // ends up "unknown".
                                channelId = new String(bytes, 8, bytes.length - 10).split("=")[1];
                            }
                            app.getPreferences().edit().putString("pref_channel_id", channelId).commit();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (reader != null) {
                            try {
                                reader.close();
                            } catch (Exception e) {
                            }
                        }
                    }
                    // Covers a missing asset, an empty first line and any decode failure.
                    if (channelId == null) {
                        channelId = "unknown";
                    }
                }
            }
        }
        return channelId;
    }

    public static String readChannelFromApk(File file) {
        // Reads the same config asset from an arbitrary APK file and decodes it exactly as
        // getChannelId does. The result is not cached or persisted. It returns "" when the asset
        // is absent or decoding fails, and logs a warning in those cases.
        String path = file.getAbsolutePath();
        String channelId = "";
        if (file.exists() || path.toLowerCase().endsWith(".apk")) {
            InputStream inputStream = null;
            InputStreamReader isr = null;
            BufferedReader br = null;
            AssetManager assetManager = null;
            try {
                // An AssetManager pointed at the given APK path is built reflectively, with
                // addAssetPath invoked on the new instance, so the APK's assets can be opened
                // without installing it.
                Class<?> assetsClass = Class.forName("android.content.res.AssetManager");
                Object instance = assetsClass.newInstance();
                Method addAssetPath = assetsClass.getDeclaredMethod("addAssetPath", String.class);
                addAssetPath.invoke(instance, path);
                assetManager = (AssetManager) instance;
                inputStream = assetManager.open("UCGameConfig.ini");
                isr = new InputStreamReader(inputStream);
                br = new BufferedReader(isr);
                String line = br.readLine();
                if (line != null) {
                    // Shares decryptLock with getChannelId, so the two never decrypt at the same
                    // time.
                    synchronized (decryptLock) {
                        byte[] bytes = Base64.decode(line, Base64.DEFAULT);
                        CipherUtil.decrypt(bytes, xorKey);
                        channelId = new String(bytes, 8, bytes.length - 10).split("=")[1];
                    }
                }
            } catch (Exception e) {
                Logger.warn("app " + file + " have no UCGameConfig.ini");
            } finally {
                IoUtils.closeQuietly(br);
                IoUtils.closeQuietly(inputStream);
                IoUtils.closeQuietly(isr);
                // The reflectively created AssetManager holds the APK open, so it is closed
                // explicitly along with the streams. A garbage collection is then requested on
                // every call.
                if (assetManager != null) {
                    assetManager.close();
                }
                System.gc();
            }
        }
        return channelId;
    }

    /**
     * Serializes the channel decryption blocks in getChannelId and readChannelFromApk.
     */
    private final static Object decryptLock = new Object();

    /* Encryption */
    public static byte[] encode(byte[] data) {
        // Used by getEncodedDeviceId before Base64 encoding. It uses the same xorKey as the
        // decrypt calls in this class.
        return CipherUtil.encrypt(5, data, xorKey);
    }

    /* Decryption */
    synchronized public static int[] getPayloadRange(byte[] data) {
        // Decrypts data in place and returns {offset, length} for the payload: 8 and data.length -
        // 10. A 40-byte buffer gives {8, 30}, the same slice the channel readers take. The method
        // is synchronized on the class.
        CipherUtil.decrypt(data, xorKey);
        return new int[]{8, data.length - 10};
    }

    // Key passed to CipherUtil
    static int[] xorKey = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * Appends a client tag followed by space-separated tokens: ve/ version, si/ session, ch/
     * channel, ss/ screen size and nt/ network type. The first call may trigger channel asset
     * decoding through getChannelId.
     */
    public static void appendUserAgentInfo(Context context, StringBuilder sb) {
        sb.append("BrivoViaClient/android");
        sb.append(" ve/").append(AppVersionHelper.getVersion(context));
        sb.append(" si/").append(BrivoViaClientApplication.getInstance().getSessionId());
        sb.append(" ch/").append(AppHelper.getChannelId(context));
        sb.append(" ss/").append(IoUtils.getScreenSize(context));
        NetworkUtils nu = NetworkUtils.getInstance(context);
        sb.append(" nt/").append(nu.getNetworkType());
    }

    private static void applyUserAgent(WebSettings settings) {
        // A non-empty default user agent is kept, with "; " and the client tokens appended to it.
        // Otherwise it is replaced by a fixed fallback browser string that carries no client
        // tokens at all.
        BrivoViaClientApplication context = BrivoViaClientApplication.getInstance();
        String orgUserAgent = settings.getUserAgentString();
        if (!TextUtils.isEmpty(orgUserAgent)) {
            StringBuilder sb = new StringBuilder(orgUserAgent).append("; ");
            appendUserAgentInfo(context, sb);
            settings.setUserAgentString(sb.toString());
        } else {
            settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.3.5; en-us; HTC Vision Build/GRI40) AppleWebKit/533.1 (KHTML, like Gecko) Version/4.0 Mobile Safari/533.1; ");
        }
    }

    public static void configureWebView(WebView wv) {
        // The user agent is set first, from the WebView's current default. Pages are served from
        // cache whenever a cached copy exists (LOAD_CACHE_ELSE_NETWORK), even if the copy is
        // stale. App cache and database storage live under files/webcache and files/localstorage.
        // Call this before the first load.
        WebSettings settings = wv.getSettings();
        applyUserAgent(settings);
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(false);
        settings.setBuiltInZoomControls(false);
        settings.setSupportZoom(false);
        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        settings.setAppCachePath(wv.getContext().getFilesDir() + "/webcache");
        settings.setAppCacheEnabled(true);
        settings.setLoadsImagesAutomatically(true);
        settings.setLightTouchEnabled(false);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(wv.getContext().getFilesDir() + "/localstorage");
        // setAllowUniversalAccessFromFileURLs exists only from API 16, so the call is skipped on
        // older systems.
        if (Build.VERSION.SDK_INT >= 16) {
            settings.setAllowUniversalAccessFromFileURLs(false);
        }
        settings.setSavePassword(false);
        wv.setHorizontalScrollBarEnabled(false);
        wv.setScrollbarFadingEnabled(true);
        wv.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
    }

    public static File getApksDir(Context context) {
        // Unlike the image directories, this one has no internal-storage fallback. It returns null
        // while external storage is unavailable and caches nothing in that case, so a later call
        // can still succeed.
        if (apksDir == null) {
            File dataDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (dataDir == null)
                return null;
            dataDir.mkdirs();
            apksDir = new File(dataDir, "apks");
        }
        apksDir.mkdirs();
        return apksDir;
    }

    public static File getImagesDir(Context context) {
        // The base is the external Downloads files directory, or files/cache when that is null.
        // The choice is fixed at the first call. mkdirs runs on every call, so a directory deleted
        // since then is recreated before it is returned.
        if (imagesDir == null) {
            File cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (cacheDir == null) {
                cacheDir = new File(context.getFilesDir(), "cache");
            }
            cacheDir.mkdirs();
            imagesDir = new File(cacheDir, "images");
        }
        imagesDir.mkdirs();
        return imagesDir;
    }

    public static File getCommonGameImagesDir(Context context) {
        // Same scheme as getImagesDir with the "commongameimages" subdirectory. loadIconBitmap and
        // loadGameIcon keep decoded-from icon files here, so an icon found once is served from
        // disk later.
        if (commonGameImagesDir == null) {
            File cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (cacheDir == null) {
                cacheDir = new File(context.getFilesDir(), "cache");
            }
            cacheDir.mkdirs();
            commonGameImagesDir = new File(cacheDir, "commongameimages");
        }
        commonGameImagesDir.mkdirs();
        return commonGameImagesDir;
    }

    public static File getPacketImagesDir(Context context) {
        // Same lazy base-directory scheme, with the "packetimages" subdirectory.
        if (packetImagesDir == null) {
            File cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (cacheDir == null) {
                cacheDir = new File(context.getFilesDir(), "cache");
            }
            cacheDir.mkdirs();
            packetImagesDir = new File(cacheDir, "packetimages");
        }
        packetImagesDir.mkdirs();
        return packetImagesDir;
    }

    public static File getFavImagesDir(Context context) {
        // Same lazy base-directory scheme, with the "fav_images" subdirectory.
        if (favImagesDir == null) {
            File cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (cacheDir == null) {
                cacheDir = new File(context.getFilesDir(), "cache");
            }
            cacheDir.mkdirs();
            favImagesDir = new File(cacheDir, "fav_images");
        }
        favImagesDir.mkdirs();
        return favImagesDir;
    }

    public static File getGiftImagesDir(Context context) {
        // Same lazy base-directory scheme with "gift_images". copyFromWebCache writes its copies
        // into this directory.
        if (giftImagesDir == null) {
            File cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (cacheDir == null) {
                cacheDir = new File(context.getFilesDir(), "cache");
            }
            cacheDir.mkdirs();
            giftImagesDir = new File(cacheDir, "gift_images");
        }
        giftImagesDir.mkdirs();
        return giftImagesDir;
    }

    public static File getWebImagesDir(Context context) {
        // Based on the external cache directory rather than Downloads. copyFromWebCache and
        // loadIconBitmap look for already-fetched web images here.
        if (webImagesDir == null) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir == null) {
                cacheDir = new File(context.getFilesDir(), "cache");
            }
            cacheDir.mkdirs();
            webImagesDir = new File(cacheDir, "webimages");
        }
        webImagesDir.mkdirs();
        return webImagesDir;
    }

    public static File getUpgradeDir(Context context) {
        // Same lazy base-directory scheme, with the "upgrade" subdirectory.
        if (upgradeDir == null) {
            File cacheDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (cacheDir == null) {
                cacheDir = new File(context.getFilesDir(), "cache");
            }
            cacheDir.mkdirs();
            upgradeDir = new File(cacheDir, "upgrade");
        }
        upgradeDir.mkdirs();
        return upgradeDir;
    }

    public static File getCrashDir(Context context) {
        // Always on internal storage and never cached. Each call rebuilds the path and runs
        // mkdirs.
        File crashDir = new File(context.getFilesDir(), "crash");
        crashDir.mkdirs();
        return crashDir;
    }

    public static File getJniCrashDir(Context context) {
        // Same as getCrashDir, under files/jnicrash.
        File crashDir = new File(context.getFilesDir(), "jnicrash");
        crashDir.mkdirs();
        return crashDir;
    }

    public static String concat(int gameId, String packageName) {
        // Joins the two values with no separator; gameId 12 and "com.a" give "12com.a".
        return gameId + packageName;
    }

    /**
     * 从web图片缓存复制到礼包图片目录，找不到时再试有或没有下划线的文件名
     */
    public static String copyFromWebCache(String iconUrl) {
        // iconName keeps its leading '/', so plain concatenation with a directory path forms a
        // full file path. For ".../img/icon.png" it is "/icon.png". The method returns the
        // destination path, or "" when the URL path has no '/' or neither file name exists in the
        // web cache.
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        File webcache = getWebImagesDir(app);

        String cache = webcache.getAbsolutePath();
        String path = URI.create(iconUrl).getPath();
        int idx = path.lastIndexOf('/');
        if (idx == -1) {
            return "";
        }
        String iconName = path.substring(idx);

        String srcFileName = cache + iconName;
        String destFileName = "";
        if (NativeUtil.fileExists(srcFileName)) {
            destFileName = getGiftImagesDir(app) + iconName;
            IoUtils.copyFile(srcFileName, destFileName);
        } else {
            // Alternate name: with no '_', every '.' becomes "_." ("/icon.png" becomes
            // "/icon_.png"). With any '_', all underscores are dropped ("/icon_.png" becomes
            // "/icon.png").
            String newIconName;
            if (iconName.indexOf('_') == -1)
                newIconName = iconName.replace(".", "_.");
            else
                newIconName = iconName.replace("_", "");

            String newSrcFileName = cache + newIconName;
            if (NativeUtil.fileExists(newSrcFileName)) {
                destFileName = getGiftImagesDir(app) + newIconName;
                IoUtils.copyFile(newSrcFileName, destFileName);
            }
        }

        return destFileName;
    }

    private static Bitmap loadIconBitmap(Context context, String iconUrl) {
        // Three tiers, each decoded at the R.dimen.game_icon_width_height square size: the file
        // already in commongameimages, then a copy from the web image cache, then a download
        // unless the network type is UNAVAILABLE. Returns null for an empty URL, a path with no
        // '/', or when every tier fails. It may block on the download.
        Bitmap icon = null;
        Logger.debug("iconUrl: " + iconUrl);
        if (!TextUtils.isEmpty(iconUrl)) {
            int mIconWidthAndHeight = context.getResources().getDimensionPixelSize(R.dimen.game_icon_width_height);
            Logger.debug("mIconWidthAndHeight: " + mIconWidthAndHeight);
            String path = URI.create(iconUrl).getPath();
            int idx = path.lastIndexOf('/');
            if (idx >= 0) {
                String iconName = path.substring(idx);
                String destPath = getCommonGameImagesDir(context) + iconName;
                Logger.debug("destPath: "+destPath);
                if (NativeUtil.fileExists(destPath)) {
                    icon = BitmapUtil.decodeSampledBitmap(destPath, mIconWidthAndHeight,
                            mIconWidthAndHeight);
                    Logger.debug("decodeSampledBitmapFromFileName: "+icon);
                } else {
                    String webCachedIcon = getWebImagesDir(context).getAbsolutePath() + iconName;
                    Logger.debug("webCachedIcon: "+webCachedIcon);
                    if (NativeUtil.fileExists(webCachedIcon)) {
                        // The copy lands in commongameimages, so the next call for this icon is
                        // satisfied by the first tier.
                        IoUtils.copyFile(webCachedIcon, destPath);
                        icon = BitmapUtil.decodeSampledBitmap(destPath, mIconWidthAndHeight,
                                mIconWidthAndHeight);
                        Logger.debug("copyFile decodeSampledBitmapFromFileName: "+icon);
                    } else {
                        NetworkType networkType = BrivoViaClientApplication.getInstance().getNetworkType();
                        if (networkType != NetworkType.UNAVAILABLE) {
                            // The download writes straight to destPath. The bitmap is decoded only
                            // when it reports success, so a failed download yields null.
                            boolean downloadFile = ApiUrls.downloadFile(iconUrl, new File(destPath), null);
                            Logger.debug("downloadFile success: "+downloadFile);
                            if (downloadFile) {
                                icon = BitmapUtil.decodeSampledBitmap(destPath, mIconWidthAndHeight,
                                        mIconWidthAndHeight);
                            }
                        }
                    }
                }
            }
        }
        return icon;
    }

    public static Bitmap getGameIcon(Context context, String iconUrl, String gameId) {
        // The memory-cache key is "gameIcon" + gameId, so gameId "42" gives "gameIcon42".
        // loadGameIcon uses the same key, so either method can return an entry the other stored.
        // Any exception is swallowed and the default drawable is returned. That default is never
        // put in the cache.
        Bitmap icon = null;
        try {
            BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            BitmapCache cache = app.getBitmapCache();
            String key = "gameIcon" + gameId;
            Logger.debug("key: "+key);
            BitmapDrawable iconDrawable = cache.get(key);
            Logger.debug("iconDrawable: "+iconDrawable);
            // A cached bitmap may have been recycled after it was stored. Such an entry is removed
            // and the icon reloaded instead of returning a bitmap that can no longer be drawn.
            if (iconDrawable != null && !iconDrawable.getBitmap().isRecycled()) {
                icon = iconDrawable.getBitmap();
            } else {
                if (iconDrawable != null) {
                    cache.remove(key);
                }
                icon = loadIconBitmap(context, iconUrl);
                Logger.debug("icon: "+icon);
                if (icon != null) {
                    cache.put(key, new BitmapHolder(context.getResources(), icon));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (icon == null) {
            BitmapDrawable defaultIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.default_icon_9u);
            icon = defaultIcon.getBitmap();
        }
        return icon;
    }
    public static Bitmap loadResourceBitmap(Context context, int drawableId) {
        // Uses the drawable id as a decimal string for the key (R value 2130837504 gives
        // "2130837504"), in the same cache as the game icons. It has no default fallback, so the
        // result is null when decoding fails or throws.
        Bitmap icon = null;
        try {
            BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            BitmapCache cache = app.getBitmapCache();
            String key = String.valueOf(drawableId);
            BitmapDrawable iconDrawable = cache.get(key);
            if (iconDrawable != null && !iconDrawable.getBitmap().isRecycled()) {
                icon = iconDrawable.getBitmap();
            } else {
                if (iconDrawable != null) {
                    cache.remove(key);
                }
                Resources res = context.getResources();
                icon = BitmapFactory.decodeResource(res, drawableId);
                if (icon != null) {
                    cache.put(key, new BitmapHolder(res, icon));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    public static void evictCachedIcon(String url) {
        // The argument is used as the cache key verbatim. Entries stored by getGameIcon and
        // loadGameIcon use the "gameIcon" + gameId form, and loadResourceBitmap uses the drawable
        // id string.
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        final BitmapCache cache = app.getBitmapCache();
        cache.remove(url);
    }

    public static Bitmap loadGameIcon(Context context, String iconUrl, String gameId, boolean isRound) {
        // Shares the "gameIcon" + gameId key with getGameIcon but only looks in commongameimages:
        // no web-cache copy and no download. With isRound the rounded bitmap is what gets cached,
        // so a later getGameIcon for the same id also returns the rounded version. An empty URL or
        // a missing file yields the default drawable.
        Bitmap icon = null;
        try {
            BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
            BitmapCache cache = app.getBitmapCache();
            String key = "gameIcon" + gameId;
            Logger.debug("key: " + key);
            BitmapDrawable iconDrawable = cache.get(key);
            Logger.debug("iconDrawable: " + iconDrawable);
            if (iconDrawable != null && !iconDrawable.getBitmap().isRecycled()) {
                icon = iconDrawable.getBitmap();
            } else if (!TextUtils.isEmpty(iconUrl)) {
                int mIconWidthAndHeight = context.getResources().getDimensionPixelSize(R.dimen.game_icon_width_height);
                Logger.debug("mIconWidthAndHeight: " + mIconWidthAndHeight);
                String path = URI.create(iconUrl).getPath();
                int idx = path.lastIndexOf('/');
                String iconName = path.substring(idx);
                String destPath = getCommonGameImagesDir(context) + iconName;
                Logger.debug("destPath: " + destPath);
                if (NativeUtil.fileExists(destPath)) {
                    icon = BitmapUtil.decodeSampledBitmap(destPath, mIconWidthAndHeight,
                            mIconWidthAndHeight);
                }
                if (icon != null) {
                    if (isRound) {
                        // 绘制游戏图标
                        int cornerRoundShape = context.getResources().getDimensionPixelSize(R.dimen.mygame_draw_round_rect);
                        // The corner radius comes from R.dimen.mygame_draw_round_rect. The output
                        // keeps the sampled icon's square size.
                        icon = BitmapUtil.toRoundCorner(icon, cornerRoundShape,
                                mIconWidthAndHeight, mIconWidthAndHeight, true);
                    }
                    Logger.debug("addToMemoryCache");
                    cache.put(key, new BitmapHolder(context.getResources(), icon));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (icon == null) {
            // 默认图标
            BitmapDrawable defaultIcon = (BitmapDrawable) context.getResources().getDrawable(R.drawable.default_icon_9u);
            icon = defaultIcon.getBitmap();
        }
        return icon;
    }

    public static long getLastStartUpTime() {
        // Returns the stored "pref_last_open_client" value in milliseconds. When it is absent (0),
        // the current time is returned, so a client with no record is treated as just started.
        // Nothing is written here.
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        SharedPreferences preferences = app.getPreferences();
        long lastTime = preferences.getLong("pref_last_open_client", 0);
        if (lastTime != 0) {
            return lastTime;
        }
        return new Date().getTime();

    }

    /**
     * 跳转到界面
     */
    public static void dispatchPageSwitch(String pageName, JSONObject params, String url) {
        // Known page names map to a PageId, and web-backed ones also to a relative page path. They
        // are sent as SWITCH_PAGE with a PageMessage whose extra is the non-empty url argument,
        // else base URL + path + query, else isFragment. Unknown names go out as SWITCH_INDEX. For
        // example, "game_detail" with {"id":"5"} and no url yields base +
        // "/game/detail.html?id=5".
        if (pageName == null) {
            return;
        }
        PageId pageId = null;
        String pageUrl = null;
        Object extra = url;
        Boolean isFragment = null;

        if ("game_detail".equals(pageName)) {
            pageId = PageId.PAGE_ID_GAME_DETAIL;
            pageUrl = "/game/detail.html";
        } else if ("game_article".equals(pageName)) {
            pageId = PageId.PAGE_ID_SPECIAL_DOWNLOAD;
        } else if ("category_detail".equals(pageName)) {
            pageId = PageId.PAGE_ID_CATEGORY_DETAIL;
            pageUrl = "/category/detail.html";
        } else if ("collection_crack".equals(pageName)) {
            pageId = PageId.PAGE_ID_KEYWORDS_DETAIL;
            pageUrl = "/collection/crack.html";
        } else if ("search".equals(pageName)) {
            pageId = PageId.PAGE_ID_SEARCH_RESULT;
            pageUrl = "/search.html";
        } else if ("game_event".equals(pageName)) {
            pageId = PageId.PAGE_ID_GAME_CALENDAR_PAGE;
            pageUrl = "/netgame/event.html";
        } else if ("pkg_manager".equals(pageName)) {
            pageId = PageId.PAGE_ID_SPACE_MANAGER;
        } else if ("mygift".equals(pageName)) {
            pageId = PageId.PAGE_ID_MY_GIFT;
            // isFragment stays null for every page except mygift and interested. It is only used
            // as the extra when the page has no path and no url was passed.
            isFragment = true;
        } else if ("interested".equals(pageName)) {
            pageId = PageId.PAGE_ID_MY_INSTERESTED_GAME;
            isFragment = true;
        } else if ("favorite".equals(pageName)) {
            pageId = PageId.PAGE_ID_FAVORITE;
        } else if ("feedback".equals(pageName)) {
            pageId = PageId.PAGE_ID_FEEDBACK;
        } else if ("about".equals(pageName)) {
            pageId = PageId.PAGE_ID_ABOUT;
        } else if ("common".equals(pageName)) {
            pageId = PageId.PAGE_ID_SPECIAL;
        } else if ("setting".equals(pageName)) {
            pageId = PageId.PAGE_ID_SETTINGS_PAGE;
        } else if ("remote".equals(pageName)) {
            pageId = PageId.PAGE_ID_REMOTE;
        }

        MessageType messageType;
        PageMessage pageMessage;
        if (pageId != null) {
            messageType = MessageType.SWITCH_PAGE;
        } else {
            messageType = MessageType.SWITCH_INDEX;
        }

        if (pageId != null) {
            if (TextUtils.isEmpty(url)) {
                if (pageUrl != null) {
                    String queryString = buildQueryString(params);
                    // buildQueryString returns null for null or empty params. Converting that to
                    // "" leaves the bare page path.
                    if (queryString == null) {
                        queryString = "";
                    }
                    url = Analytics.getBaseUrl(BrivoViaClientApplication.getInstance()) + pageUrl + queryString;
                    extra = url;
                } else {
                    extra = isFragment;
                }
            }
            pageMessage = new PageMessage(pageId, extra);
        } else {
            if (messageType == MessageType.SWITCH_INDEX) {
                // tabIndex is read as 1-based and converted to a 0-based index: tabIndex 3 targets
                // index 2. The message goes to the UI thread and the method returns here.
                int indexId = IoUtils.getJsonInt(params, "tabIndex") - 1;
                BrivoViaClientApplication.getInstance().getMessageCenter().send(messageType,
                        new IndexSwitchMessage(pageId, pageName, Integer.valueOf(indexId)), MessageCenter.MODE_UI);
                return;
            }
            pageMessage = new PageMessage(pageId, isFragment);
        }

        BrivoViaClientApplication.getInstance().getMessageCenter().send(messageType, pageMessage, MessageCenter.MODE_UI);
    }

    public static JSONObject parseQueryParams(String url) {
        String queryString = getQueryString(url);
        JSONObject obj = null;
        if (queryString != null) {
            obj = new JSONObject();
            int length = queryString.length();
            int pos = 0;
            do {
                int posNewParam = queryString.indexOf('&', pos);
                if (posNewParam == -1) {
                    posNewParam = length;
                }
                int posEquals = queryString.indexOf('=', pos);
                // An '=' found past the next '&' belongs to a later parameter, so the current one
                // is treated as having no value and is skipped.
                if (posEquals > posNewParam || posEquals == -1) {
                    posEquals = posNewParam;
                }
                if (posEquals != posNewParam) {
                    String name = queryString.substring(pos, posEquals);
                    String value = queryString.substring(posEquals + 1, posNewParam);
                    try {
                        obj.put(name, Uri.decode(value));
                    } catch (JSONException e) {
                    }
                }
                // Moves past the '&'. The do-while runs at least once, which is what makes an
                // empty query yield an empty object rather than null.
                pos = posNewParam + 1;
            } while (pos < length);
        }
        return obj;
    }

    public static String getQueryString(String url) {
        String queryString = null;
        if (url != null) {
            int posHost = url.indexOf(':');
            int posQuestionMark = url.indexOf("?", posHost);
            if (posQuestionMark != -1) {
                int posSharp = url.indexOf('#', posHost);
                queryString = posSharp < posQuestionMark ? url.substring(posQuestionMark + 1) : url.substring(posQuestionMark + 1, posSharp);
            }
        }
        return queryString;
    }

    public static String appendQueryParams(Map<String, String> params, String strUrl) {
        // param validation
        if ((params == null) || (params.size() <= 0)) {
            return strUrl;
        }
        String sharpSection = "";
        int posHost = strUrl.indexOf(':');
        int posSharp = strUrl.indexOf('#', posHost);
        int posQuestionMark = strUrl.indexOf("?", posHost);
        if ((posQuestionMark > 0) && (posSharp > 0) && (posQuestionMark < posSharp)) {
            // Parameters after '#' should be sort out firstly
            sharpSection = strUrl.substring(posSharp);
            // The fragment is split off here and re-attached after the new parameters at the end.
            strUrl = strUrl.substring(0, posSharp);
        }
        StringBuilder sb = new StringBuilder(strUrl);
        if (posQuestionMark == -1) {
            sb.append('?');
        } else {
            sb.append("&");
        }

        Set<String> keys = params.keySet();
        int size = keys.size();
        int index = 0;
        for (String string : keys) {
            sb.append(string + "=" + params.get(string));
            // Separators go only between entries, so no trailing '&' is left.
            if (index < (size - 1)) {
                sb.append('&');
            }
            index++;
        }
        return sb.toString() + sharpSection;
    }

    public static String buildQueryString(JSONObject params) {
        // Builds "?k=v&k=v" with each value passed through Uri.encode while keys stay raw:
        // {"id":5,"q":"a b"} gives "?id=5&q=a%20b", in JSONObject key order. getString turns
        // numbers into text. A key that throws is skipped. Null or empty params return null.
        String queryString = null;
        StringBuilder strBld = null;
        if (params != null && params.length() > 0) {
            strBld = new StringBuilder("?");
            Iterator<String> iter = params.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    strBld.append(key + "=" + Uri.encode(params.getString(key)) + "&");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (strBld != null) {
            queryString = strBld.toString();
        }
        // Every entry appends '&', so the last one is trimmed here.
        if (queryString != null && queryString.endsWith("&")) {
            queryString = queryString.substring(0, queryString.length() - 1);
        }

        return queryString;

    }

    public static void openInBrowser(String info) {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context, not from an Activity.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(info));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BrivoViaClientApplication.getInstance().startActivity(intent);
    }

    public static JSONObject getPlayGameSortJson() {
        // Never returns null. An absent or unparsable preference gives an empty object. Entries
        // map a package name to {"lastPlayTime": ms}, as written by updatePlayTime.
        String jsonString = BrivoViaClientApplication.getInstance().getPreferences().getString(
                "prefs_key_play_game_sort", "");
        JSONObject sortJson = new JSONObject();
        if (jsonString != null && !"".equals(jsonString)) {
            try {
                sortJson = new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return sortJson;
    }

    public static void updatePlayTime(String pkgName, long time, boolean isFocus) {
        // isFocus true overwrites the package's entry with the given time, and false removes it.
        // The whole JSON is then rewritten to the preference. Removing a package with no entry
        // still rewrites the same content.
        JSONObject playGameSort = AppHelper.getPlayGameSortJson();
        try {
            if (playGameSort != null) {
                if (isFocus) {
                    JSONObject obj = new JSONObject();
                    obj.put("lastPlayTime", time);
                    playGameSort.put(pkgName, obj);
                } else {
                    playGameSort.remove(pkgName);
                }
                BrivoViaClientApplication.getInstance().getPreferences().edit().putString("prefs_key_play_game_sort", playGameSort.toString()).commit();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public static boolean isWithinWeek(long lastPlayTime) {
        // The constant is 604,800,000 ms, seven days. A game played 6 days ago gives true and one
        // played 8 days ago gives false. Timestamps in the future also count as within the week.
        return lastPlayTime + 7 * 24 * 3600 * 1000l > System.currentTimeMillis();
    }

    public static JSONObject convertToGameInfo(JSONObject jsonObject) {
        // Reads only the first column's first data fragment. Any missing or mistyped field throws
        // JSONException, and the method then returns null instead of a partial object. The result
        // is {"gameInfo":{"key":{...},"base":{...},"pkg":{"apk":{...},"data":[...]}}}, where
        // "data" exists only when gpkg has dataPkgsField.
        JSONObject convertJsonObject = null;

        try {
            // 1、获取原始数据
            JSONArray columnArray = jsonObject.getJSONArray("column_ary");
            JSONArray dataFragArray = columnArray.getJSONObject(0).getJSONArray("data_frag");
            JSONObject game = dataFragArray.getJSONObject(0).getJSONObject("game");
            JSONObject gPkg = dataFragArray.getJSONObject(0).getJSONObject("gpkg");


            // 2、组装目标JSON数据
            convertJsonObject = new JSONObject();
            JSONObject gameInfo = new JSONObject();
            JSONObject key = new JSONObject();
            JSONObject base = new JSONObject();
            JSONObject pkg = new JSONObject();
            JSONObject apk = new JSONObject();
            gameInfo.put("key", key);
            gameInfo.put("base", base);
            gameInfo.put("pkg", pkg);
            pkg.put("apk", apk);

            int gameId = game.getInt("id");
            key.put("gameId", gameId);
            base.put("gameId", gameId);
            String gameName = game.getString("name");
            base.put("gameName", gameName);
            String gameIcon = game.getString("logourl");
            base.put("gameIcon", gameIcon);
            boolean issimple = game.getBoolean("issimple");
            base.put("isSimple", issimple);
            String category = game.getString("category");
            base.put("category", category);

            String pkgName = gPkg.getString("packageName");
            key.put("pkgName", pkgName);

            apk.put("pkgName", pkgName);
            String versionName = gPkg.getString("versionName");
            apk.put("versionName", versionName);
            // versionCode is taken from the source's "orgVersionCode" and written to both apk and
            // key.
            int versionCode = gPkg.getInt("orgVersionCode");
            apk.put("versionCode", versionCode);
            key.put("versionCode", versionCode);
            String downloadUrl = gPkg.getString("downUrl");
            apk.put("downloadUrl", downloadUrl);
            long fileSize = gPkg.getLong("fileSize");
            apk.put("fileSize", fileSize);

            int pkgId = gPkg.getInt("id");
            apk.put("pkgId", pkgId);
            key.put("pkgId", pkgId);

            if (gPkg.has("dataPkgsField")) {
                JSONArray dataPkgArray = gPkg.getJSONArray("dataPkgsField");
                int length = 0;
                if (dataPkgArray != null) {
                    length = dataPkgArray.length();
                }
                JSONArray dataArray = new JSONArray();
                pkg.put("data", dataArray);
                for (int i = 0; i < length; i++) {
                    JSONObject object = dataPkgArray.getJSONObject(i);
                    JSONObject data = new JSONObject();

                    // Each data package is renamed field by field: id becomes pkgId, downUrl
                    // becomes downloadUrl, datapkgInstallPath becomes extractPath, and fileSize is
                    // copied.
                    int dataPkgId = object.getInt("id");
                    data.put("pkgId", dataPkgId);
                    String dataDownloadUrl = object.getString("downUrl");
                    data.put("downloadUrl", dataDownloadUrl);
                    String extractPath = object.getString("datapkgInstallPath");
                    data.put("extractPath", extractPath);
                    long dataFileSize = object.getLong("fileSize");
                    data.put("fileSize", dataFileSize);
                    dataArray.put(data);
                }
            }

            convertJsonObject.put("gameInfo", gameInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            convertJsonObject = null;
        }

        return convertJsonObject;
    }

    public static String buildGooglePlayUrl(String host, Uri uri) {
        String googlePlayUrl;
        String schemePath = null;
        if (host == null) {
            host = uri.getHost();
        }
        if ("details".equals(host)) {
            schemePath = "apps/details";
        } else if ("search".equals(host)) {
            schemePath = "search";
        } else if ("apps".equals(host)) {
            schemePath = "apps/collection/" + uri.getLastPathSegment();
        }
        googlePlayUrl = "http://play.google.com/store/" + schemePath;
        String queryString = uri.getQuery();
        if (queryString != null) {
            googlePlayUrl += "?" + queryString;
        }
        return googlePlayUrl;
    }

    public static void loadBrowserTab(int curTabPosition, final BrowserTab[] mTabs, final String[] mFullUrls, final Context context) {
        // mTabs and mFullUrls are indexed together, so both arrays must cover curTabPosition. A
        // tab is created on first use with GamePageWebViewClient and the default config. Its URL
        // is loaded again on every call, even if that tab already exists.
        if (mTabs[curTabPosition] == null) {
            mTabs[curTabPosition] = new BrowserTab(context, new GamePageWebViewClient(), BrowserConfig.getDefault());
        }
        mTabs[curTabPosition].loadUrl(mFullUrls[curTabPosition]);
    }

    public static void selectPagerTab(int offset, ViewPager viewPager, View gotoCursor, int cursorOriginOfPager, int cursorOffsetWidth, RadioButton[] tabRadioBtns) {
        if (tabRadioBtns[viewPager.getCurrentItem()].isChecked()) {
            tabRadioBtns[viewPager.getCurrentItem()].setChecked(true);
        }
        // The pager page and the cursor position are both driven by the same offset.
        setPagerPosition(offset, viewPager, gotoCursor, cursorOriginOfPager, cursorOffsetWidth);
    }

    private static void setPagerPosition(int offset, ViewPager viewPager, View gotoCursor, int cursorOriginOfPager, int cursorOffsetWidth) {
        // The cursor's left margin is cursorOffsetWidth * offset + cursorOriginOfPager. A width of
        // 120, origin 20 and offset 2 give 260. The cursor's layout params must be
        // MarginLayoutParams, and requestLayout makes the new margin take effect.
        viewPager.setCurrentItem(offset);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) gotoCursor.getLayoutParams();
        params.leftMargin = cursorOffsetWidth * offset + cursorOriginOfPager;
        gotoCursor.requestLayout();
    }

    public static JSONObject buildActionObject(String action, String a1, String a2, String a3) {
        // Returns null unless both action and a1 are non-empty. A null a2 or a3 becomes "".
        // ("open", "5", null, null) gives {"action":"open","a1":"5","a2":"","a3":""}.
        JSONObject jo = null;
        try {
            if (!TextUtils.isEmpty(action) && !TextUtils.isEmpty(a1)) {
                if (a2 == null) {
                    a2 = "";
                }
                if (a3 == null) {
                    a3 = "";
                }

                jo = new JSONObject();
                jo.put("action", action);
                jo.put("a1", a1);
                jo.put("a2", a2);
                jo.put("a3", a3);
            }
        } catch (JSONException e) {
        }
        return jo;
    }

    /**
     * 获取item所对应的tab的索引
     */
    public static int getTabIndex(String item) {
        // Returns the URL's 1-based tabIndex as a 0-based index: "?tabIndex=2" gives 1. Any
        // exception while reading it is caught and leaves the index at 0.
        JSONObject jsonObject = parseQueryParams(item);
        int index = 0;
        try {
            index = IoUtils.getJsonInt(jsonObject, "tabIndex") - 1;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return index;
    }

}
