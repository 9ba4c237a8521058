/*
 * Counts statistic keys in memory and ships them in batches. A single background thread, started
 * by the constructor, wakes every ten seconds and moves all counts into one encoded JSON record in
 * the stats table. It then hands a StatUploadTask to the worker pool when no upload is running,
 * the network is available, stats are enabled and the send interval has passed. The volatile
 * sending flag is shared with that task, which clears it when it finishes. Callers can interrupt
 * the sleep to flush sooner.
 */
package cn.brivovia.gamemanager.stat;

import android.content.Context;
import android.os.Build;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.base.net.NetworkUtils;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.system.pojo.StatRecord;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * stat client
 *
 */
public class StatReporter extends Thread {

    /**
     * Maps each key to its Integer count since the last flush; flushCounters drains it.
     */
    private final ConcurrentHashMap counters;
    /**
     * Guards the get-then-put in increment and the drain in flushCounters. Without it, two
     * increments of the same key could both read the same count and lose one.
     */
    private final Object lock;
    /**
     * Set on the reporter thread and cleared by the upload task on a worker thread, so it is
     * volatile to keep the write visible across threads.
     */
    volatile boolean sending;
    private URL statUrl;
    final Context context;
    /**
     * Compared against currentTimeMillis, so this is in milliseconds. The stored preference
     * overrides the resource default.
     */
    private final int sendInterval;

    private StatReporter(Context context) {
        counters = new ConcurrentHashMap(16, 0.9f, 1);
        lock = new Object();
        this.context = context;
        int defaultInterval = context.getResources().getInteger(R.integer.send_stat_interval);
        sendInterval = BrivoViaClientApplication.getInstance().getPreferences().getInt("setting_state_time", defaultInterval);
        // The thread starts as soon as the singleton is built.
        start();
    }

    private static StatReporter instance;
    /**
     * Lets run enter its loop only once.
     */
    private static boolean started = false;

    /**
     * Synchronized so only one instance is ever built. The context passed on later calls is
     * ignored.
     */
    public synchronized static StatReporter getInstance(Context applicationContext) {
        if (instance == null) {
            instance = new StatReporter(applicationContext);
        }
        return instance;
    }

    public void countKey(String key) {
        this.increment(key, false);
    }

    public void countKeys(String... keys) {
        this.countKeysWithFlag(false, keys);
    }

    public void countKeysWithFlag(boolean wakeUpNow, String... keys) {
        if (keys == null || keys.length <= 0) {
            return;
        }

        // Parts are joined with no separator, so ("a","b","c") counts the key "abc". The capacity
        // assumes about six characters per part.
        StringBuilder fullKey = new StringBuilder(keys.length * 6);
        for (String s : keys) {
            fullKey.append(s);
        }
        this.increment(fullKey.toString(), wakeUpNow);
    }

    public void increment(String key, boolean wakeupNow) {
        synchronized (lock) {
            Integer count = (Integer) counters.get(key);
            if (count == null) {
                counters.put(key, 1);
                Logger.debug(">>>> stat key: " + key + " count: " + 1);
            } else {
                counters.put(key, count + 1);
                Logger.debug(">>>> stat key: " + key + " count: " + (count + 1));
            }
        }

        if (wakeupNow) {
            // Interrupting cuts the ten-second sleep short so a flush happens at once. If the
            // thread is busy, the pending interrupt makes its next sleep throw immediately.
            interrupt();
        }
    }

    @Override
    public void run() {
        if (started) {
            return;
        }
        started = true;

        while (true) {
            try {
                // Any exception from sleep, including an interrupt, is ignored and the cycle
                // proceeds.
                sleep(1000 * 10);
            } catch (Exception e) {// ignore
            }

            // flush mem to store
            if (counters.size() > 0) {
                // Flushing happens before the network and disabled checks, so counts reach the
                // store even when nothing is sent.
                flushCounters();
            }

            // too busy
            if (sending) {
                // This check keeps a second task from reading the same stored records while an
                // upload is in progress.
                continue;
            }

            // network available?
            if (NetworkUtils.getNetworkType(context) == NetworkType.UNAVAILABLE) {
                continue;
            }

            long now = System.currentTimeMillis();
            long lastSendTime = BrivoViaClientApplication.getInstance().getPreferences().getLong("pref_stat_last_sent_time", 0L);

            if (BrivoViaClientApplication.getInstance().isStatDisabled()) {
                continue;
            }

            // Sends if nothing was ever sent, if the interval has passed, or if the stored time
            // lies in the future (clock set back). With an interval of 3600000, last 1000000 and
            // now 4700000: 4600000 < 4700000, so it sends.
            if (lastSendTime == 0 || lastSendTime + sendInterval < now || lastSendTime > now) {
                scheduleSend();
            }
        }
    }


    private void scheduleSend() {
        // Set before submitting; the task clears it in its finally block.
        sending = true;
        AppExecutor.runOnWorker(new StatUploadTask(this));
    }

    final URL getStatUrl(Context context) {
        // The URL is built once and reused. If it is malformed it stays null and is rebuilt on the
        // next call.
        if (statUrl == null) {
            StringBuilder url = ApiUrls.buildUrl(context, "/stat.html");
            url.append("&sv=3");
            url.append("&model=").append(IoUtils.urlEncode(Build.MODEL));
            url.append("&api_level=").append(Build.VERSION.SDK_INT);
            url.append("&ui=").append(AppHelper.getEncodedDeviceId(context));
            try {
                statUrl = new URL(url.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        return statUrl;
    }

    /**
     * 向存储器中写入数据
     */
    private void flushCounters() {
        try {
            JSONObject jsonObject = new JSONObject();
            synchronized (lock) {
                // Removing keys during iteration is allowed by ConcurrentHashMap's iterators, and
                // holding the lock keeps increment from adding counts mid-drain.
                for (Iterator iterator = counters.keySet().iterator(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    jsonObject.put(key, ((Integer) counters.remove(key)).intValue());
                }
                // Normally logs an empty map, since every key was just removed.
                Logger.debug(">>>> stat flush: " + counters.toString());
            }
            Logger.debug(">>>> stat flush data: " + jsonObject.toString());

            // The JSON text is encoded before storage; StatUploadTask reverses this by reading the
            // payload range.
            final byte[] data = AppHelper.encode(jsonObject.toString().getBytes());

            BrivoViaClientApplication.getInstance().getDataManager().getStatsTable().insert(new StatRecord(0, data, 1, System.currentTimeMillis(), 0, ""));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
