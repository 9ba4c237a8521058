/*
 * Turns a resource id taken from a URL into a game download. start creates a one-shot instance and
 * moves to a worker thread. There, resolveDownload either finds the id among the download records
 * and posts a downloading toast, or posts a loading dialog, fetches download info from the server
 * and posts LaunchRunnable with the result. The main-thread callbacks dismiss the dialog and act
 * only while the cancelled flag, set by closing or cancelling the dialog, is still false.
 */
package cn.brivovia.gamemanager.system.browser.urldirect;

import android.content.Context;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.ui.MessageDialog;

import org.json.JSONObject;

/**
 * 处理URL中需要下载的资源
 */
public class UrlDownloader {

    /**
     * Parsed as an int in findRecord, sent to the server, and counted in StatCallback.
     */
    String resourceId = null;
    /**
     * Only read by StatCallback, to pick the counted key.
     */
    boolean local = false;
    private Context context;
    private MessageDialog dialog;
    /**
     * Only ever set to true, so once the dialog is closed the instance drops its result; the
     * server request itself still runs.
     */
    private boolean cancelled = false;

    private UrlDownloader(Context context, String id, boolean isLocal) {
        this.resourceId = id;
        this.context = context;
        this.local = isLocal;
    }

    public static void start(final Context context, final String id, final boolean isLocal){
        final UrlDownloader downloader = new UrlDownloader(context, id, isLocal);
        downloader.resolveAsync();
    }

    /**
     * 显示对话框
     */
    public void showDialog(final String message) {
        // The dialog and its two listeners are built once and then reused for later messages.
        if (dialog == null) {
            dialog = new MessageDialog(context);
            dialog.setCancelable(true);
            dialog.setOnCancelListener(new CancelListener(this));
            dialog.setButtonListener(new ButtonListener(this));
        }

        dialog.setButtonText("关闭");
        dialog.setMessage(message);
        dialog.show();
    }

    final void onCancelled() {
        markCancelled();
    }

    /**
     * 隐藏对话框
     */
    public void dismissDialog() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    final boolean markCancelled() {
        cancelled = true;
        return true;
    }

    public void resolveAsync() {
        AppExecutor.runOnWorker(new ResolveRunnable(this));
    }

    final void resolveDownload() {
        DownloadRecord record = findRecord();
        if (record != null) {
            //队列中已经存在，直接提示
            AppExecutor.postToMain(new ShowDownloadingRunnable(this, record.gameName));
        } else {
            //队列中不存在，从服务器获取数据
            AppExecutor.postToMain(new ShowLoadingRunnable(this));
            // Any failure while building or requesting the URL leaves json null, and
            // launchDownload turns that into a failure toast.
            JSONObject json = null;
            try {
                String url = ApiUrls.getDownloadInfoUrl(context, resourceId);
                json = ApiUrls.requestUrl(url, null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            AppExecutor.postToMain(new LaunchRunnable(this, json));
        }
    }

    final void showLoading(){
        showDialog("链接下载资源中...");
    }

    final void showDownloading(final String target){
        dismissDialog();
        if (!cancelled) {
            BrivoViaClientApplication.getInstance().showToast((target == null ? "" : target) + "正在下载中");
        }
    }

    private DownloadRecord findRecord(){
        DownloadRecord record = null;
        try {
            // A non-numeric id such as "abc" throws here and is logged, so null is returned and
            // the server is asked instead. The loop does not stop at a hit, so the last matching
            // record wins.
            int id = Integer.parseInt(resourceId);
            for (Object r : BrivoViaClientApplication.getInstance().getDataManager().getDownloadRecords()) {
                if (((DownloadRecord) r).gameId == id) {
                    record = (DownloadRecord) r;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return record;
    }

    void launchDownload(final JSONObject json){
        dismissDialog();
        // When cancelled, the dialog is still closed, but neither a download nor a toast follows.
        if (!cancelled) {
            if (json != null) {
                DownloadLauncher.startGameDownload(null, json,
                        true, true,
                        new StatCallback(this));
            } else {
                BrivoViaClientApplication.getInstance().showToast("启动下载任务失败");
            }
        }
    }

}
