/*
 * Stateless static helpers for stream and file copying, text reading, URL encoding, null-tolerant
 * JSON reads, stat counting, size and time formatting, storage and device facts, and two panel
 * animations. Failures are mostly caught and turned into false, "", 0 or null, so callers can
 * detect failure only through those values.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/**
 * Small helpers for files, streams, JSON fields, sizes, device facts and page stats.
 */
public class IoUtils {

    /**
     * Accepts null and drops close errors, so cleanup in a finally block never replaces the real
     * result.
     */
    public static void closeQuietly(Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }

    /** Copies the file; true when the whole file was copied. */
    public static boolean copyFile(String from, String to) {
        InputStream in = null;
        OutputStream out = null;
        try {
            File dest = new File(to);
            // Creates missing parent directories first; if that fails, opening the output below
            // throws and the method returns false.
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            in = new FileInputStream(from);
            out = new FileOutputStream(dest);
            copy(in, out);
            // True as soon as copy returns; errors while closing afterwards are ignored.
            return true;
        } catch (IOException e) {
            Logger.error("copyFile " + from + " -> " + to + ": " + e);
            return false;
        } finally {
            // Both streams are closed whichever step failed; either may still be null if its open
            // never happened.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /** Copies the stream to its end into out. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = getBuffer();
        int n;
        // A read may fill only part of the buffer, so only n bytes are written each time.
        while ((n = in.read(buf)) != -1) {
            out.write(buf, 0, n);
        }
    }

    public static boolean deleteFile(String path) {
        // A null path gives false, and so does a file that is missing or could not be deleted.
        return path != null && new File(path).delete();
    }

    /** Reads the stream to its end as UTF-8 text ("" when reading fails). */
    public static String readStream(InputStream in) {
        try {
            return ApiUrls.readString(in);
        } catch (IOException e) {
            Logger.error("readStream: " + e);
            return "";
        }
    }

    /** A fresh copy buffer. */
    public static byte[] getBuffer() {
        // 8 KB, new on every call, so concurrent copies never share a buffer.
        return new byte[8192];
    }

    /** A fresh builder (one per caller, so threads never share it). */
    public static StringBuilder obtainStringBuilder() {
        return new StringBuilder();
    }

    public static String urlEncode(String s) {
        // Null becomes "", so callers can concatenate the result directly.
        if (s == null) {
            return "";
        }
        try {
            // Form encoding: a space becomes "+" and reserved characters such as "/" and "&" are
            // escaped.
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    /** Escapes the characters a URI may not hold (spaces, quotes, braces ...), keeping its structure. */
    public static String escapeUrl(String url) {
        StringBuilder sb = new StringBuilder();
        for (char c : url.toCharArray()) {
            // Control characters and space (<= ' '), the listed symbols and everything above 126
            // are escaped; '%', '/', '?', '#', '&' and '=' pass through, so existing escapes and
            // the URL's structure stay.
            if (c <= ' ' || c == '"' || c == '<' || c == '>' || c == '\\' || c == '^' || c == '`'
                    || c == '{' || c == '|' || c == '}' || c > 126) {
                try {
                    // Each escaped character becomes its UTF-8 bytes: 'é' gives %C3%A9. Masking
                    // with 0xff keeps bytes above 127 from printing as negative values.
                    for (byte b : String.valueOf(c).getBytes("UTF-8")) {
                        sb.append('%').append(String.format("%02X", b & 0xff));
                    }
                } catch (UnsupportedEncodingException e) {
                    sb.append(c);
                }
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    public static String buildCacheKey(int id, String pkgName) {
        // Example: 12 and "com.x" give "12_com.x".
        return id + "_" + pkgName;
    }

    // ---- JSON fields ----

    public static int getJsonInt(JSONObject json, String key) {
        // A null object or a missing key reads as 0, the same as a stored 0.
        return json == null ? 0 : json.optInt(key, 0);
    }

    public static String getJsonString(JSONObject json, String key) {
        // The null fallback makes a missing key return null rather than "".
        return json == null ? null : json.optString(key, null);
    }

    public static long getLong(JSONObject json, String key) {
        return json == null ? 0L : json.optLong(key, 0L);
    }

    public static JSONObject optJSONObject(JSONObject json, String key) {
        return json == null ? null : json.optJSONObject(key);
    }

    // ---- stats ----

    /**
     * Counts a page action: the key is action`a1`a2`a3 from the stat info the page gives
     * (json.statInfo, or json itself), each non-null argument taking the place of its field.
     */
    public static void addStat(JSONObject json, String action, String a1, String a2, String a3) {
        if (json == null) {
            return;
        }
        // Fields come from the nested statInfo object when present, otherwise from json's top
        // level.
        JSONObject info = json.optJSONObject("statInfo");
        if (info == null) {
            info = json;
        }
        action = action != null ? action : info.optString("action", "");
        // With no action from either source, nothing is counted.
        if (action.length() == 0) {
            return;
        }
        a1 = a1 != null ? a1 : info.optString("a1", "");
        a2 = a2 != null ? a2 : info.optString("a2", "");
        a3 = a3 != null ? a3 : info.optString("a3", "");
        // The four parts are passed in order with backtick separators, giving keys like open`g1``.
        BrivoViaClientApplication.getInstance().getStatReporter().countKeys(action, "`", a1, "`", a2, "`", a3);
    }

    // ---- sizes and time ----

    public static String formatFileSize(long size) {
        // One decimal place for K, M and G.
        DecimalFormat df = new DecimalFormat("0.0");
        // Steps are powers of 1024: 1536 gives "1.5K" and 1048576 gives "1.0M".
        if (size < 1024) {
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024.0) + "K";
        } else if (size < 1024L * 1024 * 1024) {
            return df.format(size / (1024.0 * 1024)) + "M";
        }
        // Anything from 1024^3 bytes up is shown in G.
        return df.format(size / (1024.0 * 1024 * 1024)) + "G";
    }

    public static String formatTime(long time) {
        // 24-hour hours and minutes in the default time zone. A new formatter per call means
        // callers on different threads never share one.
        return new SimpleDateFormat("HH:mm").format(new Date(time));
    }

    // ---- storage ----

    public static boolean isSdCardAvailable() {
        // Only MEDIA_MOUNTED counts, so read-only storage is reported as unavailable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when the external storage has room for size bytes. */
    public static boolean hasEnoughSpace(long size) {
        // Strictly greater: exactly enough space gives false, and a failed read (0) gives false.
        return getExternalStorage() > size;
    }

    /** Free bytes of the external storage. */
    public static long getExternalStorage() {
        return freeBytes(Environment.getExternalStorageDirectory());
    }

    /** Free bytes of the internal data storage. */
    public static long getInternalStorage() {
        return freeBytes(Environment.getDataDirectory());
    }

    /** Total bytes of the external storage. */
    public static long getTotalStorage() {
        try {
            StatFs fs = new StatFs(Environment.getExternalStorageDirectory().getPath());
            // Block count times block size; the Long getters need API level 18, and any failure
            // yields 0.
            return fs.getBlockCountLong() * fs.getBlockSizeLong();
        } catch (Exception e) {
            return 0L;
        }
    }

    private static long freeBytes(File dir) {
        try {
            StatFs fs = new StatFs(dir.getPath());
            // Available blocks are the ones apps may use, excluding blocks reserved for the
            // system.
            return fs.getAvailableBlocksLong() * fs.getBlockSizeLong();
        } catch (Exception e) {
            return 0L;
        }
    }

    // ---- device ----

    public static int getCpuCores() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** The highest CPU frequency in kHz, 0 when unknown. */
    public static long getCpuFrequency() {
        // Reads cpu0's sysfs maximum, which is in kHz.
        return readLong("/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");
    }

    /** Total RAM in kB, from /proc/meminfo (0 when unknown). */
    public static long getTotalRam() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line = reader.readLine();
            // The first line of /proc/meminfo is the MemTotal line. Stripping non-digits from
            // "MemTotal: 3891234 kB" leaves 3891234; a line with no digits throws and yields 0.
            return line == null ? 0L : Long.parseLong(line.replaceAll("\\D+", ""));
        } catch (Exception e) {
            return 0L;
        } finally {
            closeQuietly(reader);
        }
    }

    private static long readLong(String path) {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            // A missing file or empty first line throws and is caught, so the result is 0.
            return Long.parseLong(reader.readLine().trim());
        } catch (Exception e) {
            return 0L;
        } finally {
            closeQuietly(reader);
        }
    }

    /** "widthxheight" in pixels. */
    public static String getScreenSize(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The pixel sizes follow the current orientation, so the two numbers swap on rotation.
        return dm.widthPixels + "x" + dm.heightPixels;
    }

    public static boolean isLandscape(WindowManager wm) {
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // A square display reports false.
        return dm.widthPixels > dm.heightPixels;
    }

    // ---- animations of the edit panels ----

    public static Animation getShowAnimation() {
        // Slides in from one own height below to the view's place over 250 ms.
        Animation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
        a.setDuration(250);
        return a;
    }

    public static Animation getHideAnimation() {
        // A 250 ms fade-out; the animation alone does not change the view's visibility.
        Animation a = new AlphaAnimation(1f, 0f);
        a.setDuration(250);
        return a;
    }
}
