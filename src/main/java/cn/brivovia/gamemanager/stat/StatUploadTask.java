/*
 * Uploads every stored stat record in one request. It decodes each record's JSON counts, sums them
 * per key across records, writes the totals as key=value lines, then gzips and encodes them and
 * posts the bytes to the reporter's stat URL. Only a status from 200 to 207 deletes the sent
 * records and stamps the last-send time. In every case the finally block clears the reporter's
 * sending flag so a later cycle can schedule again.
 */
package cn.brivovia.gamemanager.stat;

import android.os.SystemClock;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.database.StatStore;
import cn.brivovia.gamemanager.system.pojo.StatRecord;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.IoUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

class StatUploadTask implements Runnable {

    final StatReporter reporter;

    StatUploadTask(StatReporter reporter) {
        this.reporter = reporter;
    }

    public void run() {
        HttpURLConnection urlConnection = null;
        BufferedOutputStream out = null;

        try {
            StatStore statStore = BrivoViaClientApplication.getInstance().getDataManager().getStatsTable();
            // With no records the task returns early; finally still clears the sending flag.
            List statRecords = statStore.queryAll();
            if (statRecords == null || statRecords.size() <= 0) {
                return;
            }

            Map totals = new HashMap();

            ByteArrayOutputStream origin = new ByteArrayOutputStream();
            for (StatRecord statRecord : (List<StatRecord>) statRecords) {
                // The range gives the offset and length of the JSON payload inside the stored
                // bytes.
                int[] range = AppHelper.getPayloadRange(statRecord.data);
                origin.write(statRecord.data, range[0], range[1]);
                String content = origin.toString();
                // origin is scratch space for each record and is emptied here. It is reused later
                // as the gzip target.
                origin.reset();

                JSONObject jsonObject = new JSONObject(content);
                Logger.debug(">>>> stat sent data: " + jsonObject);
                for (Iterator iterator = jsonObject.keys(); iterator.hasNext(); ) {
                    String key = iterator.next().toString();
                    int value = jsonObject.getInt(key);

                    Object oldValue = totals.get(key);
                    if (oldValue == null) {
                        totals.put(key, value);
                    } else {
                        // Sums across records. For example, {"a":2} and {"a":3,"b":1} give a=5 and
                        // b=1.
                        totals.put(key, ((Integer) oldValue) + value);
                    }
                }
            }

            if (totals.size() > 0) {
                StringBuilder sb = new StringBuilder();
                for (Iterator i = totals.entrySet().iterator(); i.hasNext(); ) {
                    Map.Entry entry = (Map.Entry) i.next();
                    // Each total becomes one line such as "a=5\n"; order follows the HashMap's
                    // iteration.
                    sb.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
                }
                Logger.debug(">>>> stat sent totals: " + sb.toString());

                // origin is empty after the last reset, so it receives only the compressed totals.
                GZIPOutputStream gzipOutputStream = new GZIPOutputStream(origin);
                gzipOutputStream.write(sb.toString().getBytes("utf-8"));
                // Closing writes the gzip trailer; toByteArray before this would give an
                // incomplete stream.
                gzipOutputStream.close();

                final byte[] data = AppHelper.encode(origin.toByteArray());
                URL statUrl = reporter.getStatUrl(reporter.context);
                // With no URL the upload aborts and the records stay stored for the next attempt.
                if (statUrl == null) {
                    Logger.error(">>>> stat sent url is null ");
                    return;
                }
                urlConnection = (HttpURLConnection) statUrl.openConnection();
                // Turning on output makes HttpURLConnection send a POST.
                urlConnection.setDoOutput(true);
                // Zero selects the default chunk length, so the body streams without a
                // Content-Length.
                urlConnection.setChunkedStreamingMode(0);

                out = new BufferedOutputStream(urlConnection.getOutputStream());
                out.write(data);
                out.flush();

                int statusCode = urlConnection.getResponseCode();
                Logger.debug("statusCode " + statusCode);
                if (statusCode >= 200 && statusCode <= 207) {
                    Logger.debug(">>>> stat sent: " + data.length);
                    // If fewer rows are deleted than were sent, it waits 5 ms, retries, and
                    // records the outcome as a counter. For example, 3 records with 2 then 1
                    // deleted counts "stat_removeerror`3`2`1".
                    int size = statStore.deleteAll(statRecords);
                    if (size != statRecords.size()) {
                        SystemClock.sleep(5L);
                        int size2 = statStore.deleteAll(statRecords);
                        reporter.countKey("stat_removeerror`" + statRecords.size() + "`" + size + "`" + size2);
                    }
                    // commit writes synchronously so the next interval check sees the new time.
                    BrivoViaClientApplication.getInstance().getPreferences().edit().putLong("pref_stat_last_sent_time", System.currentTimeMillis()).commit();
                }
            }

        } catch (Exception e) {
            // Failures leave the records stored, so they are retried on a later cycle.
            e.printStackTrace();
        } finally {
            reporter.sending = false;
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
            IoUtils.closeQuietly(out);
        }
    }
}
