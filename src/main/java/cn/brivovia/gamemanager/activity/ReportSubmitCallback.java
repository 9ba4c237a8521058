/*
 * Two-phase Runnable keyed on the nullable submitted field: null means the report is still to be
 * sent, and a value means the result is ready to show.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.system.ui.ReportCallback;
import cn.brivovia.gamemanager.thread.AppExecutor;

/**
 * Report dialog actions for one game. Submit posts the chosen report type and the typed text on a
 * worker, then clears and closes the dialog on the main thread with a toast telling whether the server took it.
 * Cancel closes it.
 */
class ReportSubmitCallback implements ReportCallback, Runnable {
    final MainActivity activity;
    final String gameId;
    final String gameName;
    final String gameVersion;
    /**
     * Three states: null before the worker has answered, then TRUE or FALSE to choose the toast
     * text.
     */
    private Boolean submitted;

    ReportSubmitCallback(MainActivity activity, String gameId, String gameName, String gameVersion) {
        this.activity = activity;
        this.gameId = gameId;
        this.gameName = gameName;
        this.gameVersion = gameVersion;
    }

    @Override
    public void onCancel() {
        activity.reportDialog.dismiss();
    }

    @Override
    public void onSubmit() {
        // Reset so that every submit starts in the worker phase, even after an earlier report
        // through the same callback.
        submitted = null;
        AppExecutor.runOnWorker(this);
    }

    @Override
    public void run() {
        if (submitted == null) {
            // Runs on the worker. The report type comes from the activity's reportContent and the
            // text from the dialog, sent with gameId and gameVersion; gameName is not passed.
            submitted = activity.submitReport(activity.reportContent, activity.reportDialog.getReportText(), gameId, gameVersion);
            AppExecutor.postToMain(this);
        } else {
            // The selection is reset before dismissing, so the dialog opens clean the next time it
            // is shown.
            activity.reportDialog.resetSelection();
            activity.reportDialog.dismiss();
            activity.app.showToast(submitted ? "举报成功,感谢您的反馈!" : "举报提交失败,请稍后再试");
        }
    }
}
