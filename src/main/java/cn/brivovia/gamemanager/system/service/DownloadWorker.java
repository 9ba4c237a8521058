/*
 * Downloads one record's file to its target path, resuming a partial file where the server allows
 * it. run() wraps download() in a retry loop, and every outcome goes to the service once through
 * onWorkerEnded. download() updates record.downloadedBytes and record.totalBytes as bytes arrive
 * and reports to the service through onFileLength and onProgress. Another thread calls stop() to
 * end the transfer, which the loop checks before writing each chunk.
 */
package cn.brivovia.gamemanager.system.service;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches one record's file over HTTP on its own thread, continuing a partial file with a Range
 * request. A broken connection is retried a few times before the record fails.
 */
class DownloadWorker implements Runnable {

    /**
     * DONE is both a result code and the resting value of stopReason, meaning no stop has been
     * requested.
     */
    static final int DONE = 0;
    static final int STOP_PAUSE = 1;
    static final int STOP_STOP = 2;
    static final int STOP_CANCEL = 3;
    static final int FAILED = 4;

    /**
     * The number of retries after the first try, so one record gets at most four attempts.
     */
    static final int MAX_RETRIES = 3;
    static long retryDelayMs = 2000;
    static final long TICK_MS = 500;

    final DownloadService service;
    final DownloadRecord record;
    /**
     * Written through stop() from other threads and polled by the download loop, so it is
     * volatile.
     */
    volatile int stopReason = DONE;
    volatile int pauseSecondary = 100;

    DownloadWorker(DownloadService service, DownloadRecord record) {
        this.service = service;
        this.record = record;
    }

    /**
     * The secondary value is written before the volatile reason. A thread that sees the new reason
     * is therefore also guaranteed to see the matching secondary value.
     */
    void stop(int reason, int secondary) {
        pauseSecondary = secondary;
        stopReason = reason;
    }

    @Override
    public void run() {
        int result = FAILED;
        // Trace: attempt 0 fails and a retry is reported, then the loop sleeps and tries again.
        // When attempt 3 fails, the loop breaks and result keeps its initial FAILED.
        for (int attempt = 0; ; attempt++) {
            try {
                result = download();
                break;
            } catch (IOException e) {
                Logger.warn("download " + record.downloadUrl + " failed: " + e);
                // A stop that arrives while a read fails takes priority over a retry, so the stop
                // reason becomes the result.
                if (stopReason != DONE) {
                    result = stopReason;
                    break;
                }
                if (attempt >= MAX_RETRIES) {
                    break;
                }
                service.onRetry(this);
                try {
                    Thread.sleep(retryDelayMs);
                } catch (InterruptedException ie) {
                    // An interrupt during the back-off ends the worker with FAILED.
                    break;
                }
            }
        }
        service.onWorkerEnded(this, result);
    }

    private int download() throws IOException {
        File file = new File(record.targetPath);
        file.getParentFile().mkdirs();
        // A partial file longer than the known total cannot be continued, so it is deleted and
        // fetched from byte 0.
        long have = file.exists() ? file.length() : 0;
        if (record.totalBytes > 0 && have > record.totalBytes) {
            file.delete();
            have = 0;
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(record.downloadUrl).openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        if (have > 0) {
            conn.setRequestProperty("Range", "bytes=" + have + "-");
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            int code = conn.getResponseCode();
            // Only 206 means the server honoured the Range header. A 200 reply carries the whole
            // file, so have is reset and the file is overwritten rather than appended.
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            // 416 with a local size equal to the known total means the file is already complete.
            if (code == 416 && have > 0 && have == record.totalBytes) {
                record.downloadedBytes = have;
                return DONE;
            }
            if (code != HttpURLConnection.HTTP_OK && !append) {
                // Other status codes are thrown as IOException, so run() retries them like network
                // errors.
                throw new IOException("HTTP " + code);
            }
            if (!append) {
                have = 0;
            }
            long length = conn.getContentLengthLong();
            record.downloadedBytes = have;
            // Example: 1000 bytes held and a 206 reply with a length of 4000 give a total of 5000.
            // An unknown length (-1) keeps the previous total.
            record.totalBytes = length >= 0 ? have + length : record.totalBytes;
            service.onFileLength(this);

            in = conn.getInputStream();
            out = new FileOutputStream(file, append);
            byte[] buffer = new byte[8192];
            long lastTick = System.currentTimeMillis();
            int n;
            while ((n = in.read(buffer)) != -1) {
                // Checked before the write, so the chunk read after a stop is dropped and the
                // partial file stays on disk to be resumed.
                if (stopReason != DONE) {
                    return stopReason;
                }
                out.write(buffer, 0, n);
                have += n;
                record.downloadedBytes = have;
                long now = System.currentTimeMillis();
                // Progress is reported at most once per TICK_MS, and a false answer from the
                // service cancels the download.
                if (now - lastTick >= TICK_MS) {
                    lastTick = now;
                    if (!service.onProgress(this)) {
                        return STOP_CANCEL;
                    }
                }
            }
            // A stream that ends short of the known total is thrown so that the next attempt
            // resumes from have with a Range request.
            if (record.totalBytes > 0 && have < record.totalBytes) {
                throw new IOException("connection closed at " + have + " of " + record.totalBytes);
            }
            record.totalBytes = have;
            // A final progress report is always sent, so even a download faster than one tick
            // reports completion.
            return stopReason != DONE ? stopReason : (service.onProgress(this) ? DONE : STOP_CANCEL);
        } finally {
            IoUtils.closeQuietly(out);
            IoUtils.closeQuietly(in);
            conn.disconnect();
        }
    }
}
