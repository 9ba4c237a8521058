/*
 * Downloads the client APK on AsyncTask's background thread, writing the stream ApiUrls.fetch
 * delivers into onStream. Progress goes to the dialog through publishProgress. The result is the
 * file, or null on failure, and onPostExecute closes the dialog and passes it to finishDownload,
 * which starts the system installer or shows a toast. finishDownload is protected and installApk
 * is static, so other download paths can reuse them.
 */
package cn.brivovia.gamemanager.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.core.request.ResponseListener;
import cn.brivovia.gamemanager.system.ui.UpdateProgressDialog;

/**
 * Foreground client update: downloads the APK into the upgrade folder while the progress dialog
 * shows the percentage, then hands the file to the system installer. The background download
 * (UpgradeService's ApkDownloadTask) reuses the download and install steps.
 */
public class UpdateDownloadTask extends AsyncTask<String, Integer, File> implements ResponseListener {
    protected final Context context;
    private final UpdateProgressDialog dialog;
    private File target;
    /**
     * Set only by onStream and read by doInBackground once fetch has returned; if no stream ever
     * arrives it stays false and the task yields null.
     */
    private boolean complete;
    /**
     * Starts at -1 so the first chunk publishes its percentage even when that is 0.
     */
    private int lastPercent = -1;

    public UpdateDownloadTask(Context context, UpdateProgressDialog dialog) {
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    protected File doInBackground(String... urls) {
        String url = urls[0];
        String name = Uri.parse(url).getLastPathSegment();
        // The file name is the URL's last path segment when it ends in .apk, e.g.
        // .../client-12.apk gives client-12.apk, while .../get?id=3 gives "get" and falls back to
        // upgrade.apk.
        target = new File(AppHelper.getUpgradeDir(context), name == null || !name.endsWith(".apk") ? "upgrade.apk" : name);
        ApiUrls.fetch(url, this);
        return complete ? target : null;
    }

    @Override
    public void onStream(InputStream in, int contentLength) {
        OutputStream out = null;
        try {
            // The upgrade folder is created on demand, before the stream is opened for writing.
            target.getParentFile().mkdirs();
            out = new FileOutputStream(target);
            byte[] buf = new byte[8192];
            long done = 0;
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                done += n;
                // The percentage is computed in long arithmetic so done*100 cannot overflow, and
                // it is published only when it changes; e.g. with 1,000,000 bytes in total, 9,999
                // bytes give 0 and 10,000 give 1.
                if (contentLength > 0 && (int) (done * 100 / contentLength) != lastPercent) {
                    lastPercent = (int) (done * 100 / contentLength);
                    publishProgress(lastPercent);
                }
            }
            // With an unknown length (0 or less) the end of the stream counts as success;
            // otherwise the byte count must match exactly, so a stream cut short gives a null
            // result.
            complete = contentLength <= 0 || done == contentLength;
        } catch (IOException e) {
            complete = false;
        } finally {
            // Only the output stream is closed here; the input stream is left to the caller of
            // onStream.
            IoUtils.closeQuietly(out);
        }
    }

    @Override
    public void onResult(String response, int statusCode, boolean fromCache) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Runs on the UI thread, so the dialog can be updated directly.
        dialog.setProgress(values[0]);
    }

    @Override
    protected void onPostExecute(File file) {
        // The dialog is closed before the installer or the toast appears, on success and on
        // failure alike.
        dialog.dismiss();
        finishDownload(file);
    }

    /** Installs a downloaded file; tells the user when the download failed. */
    protected void finishDownload(File file) {
        if (file != null) {
            installApk(context, file);
        } else {
            BrivoViaClientApplication.getInstance().showToast("更新包下载失败,请稍后再试");
        }
    }

    /** Hands an APK to the system installer. */
    public static void installApk(Context context, File apk) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A file URI with the package-archive MIME type is what the system installer expects for
        // an ACTION_VIEW intent.
        intent.setDataAndType(Uri.fromFile(apk), "application/vnd.android.package-archive");
        // NEW_TASK lets a context that is not an Activity, such as a service, start the installer.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
