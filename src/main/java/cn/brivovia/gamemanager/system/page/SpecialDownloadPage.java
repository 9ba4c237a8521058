/*
 * Drives a web-backed game page whose single action button downloads, pauses, resumes, installs,
 * opens or enters a game, and keeps that button in step with download and package events. The web
 * view sends the page JSON through a WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT message.
 * parseDownloadObject turns it into playType and a DownloadRecord, and updateButtonState maps that
 * state to a label, an icon and a progress value. Download and package messages then patch the
 * record's status codes and call updateButtonState again. onClick reads the label back off the
 * progress bar to choose which action to launch and which statistics to record.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import cn.brivovia.gamemanager.api.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.datawrapper.DownloadEventData;
import cn.brivovia.gamemanager.system.monitor.FollowManager;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.system.page.auxiliary.GamePageWebViewClient;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.system.ui.TextProcessBar;
import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gameqq.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as both click and touch listener for the action button. Touches are forwarded to the
 * progress bar, and clicks run whatever action the bar's current label names.
 */
public class SpecialDownloadPage extends BaseWebViewPage implements View.OnClickListener, View.OnTouchListener {

    /**
     * The "gameInfo" object from the page JSON. It is handed unchanged to startDownloadTask, and
     * its "base" part supplies gameId and serverUrl when playType is 2.
     */
    private JSONObject gameInfo;
    /**
     * The record the button reflects. isSameRecord compares incoming events against it, and most
     * event handlers overwrite its status or secondaryStatus before redrawing.
     */
    private DownloadRecord downloadRecord;
    /**
     * The last retry bundle whose gameId matched. While it is non-null, secondaryStatus 300 shows
     * "暂停" instead of "继续".
     */
    private Bundle retryBundle;
    /**
     * The whole JSON sent by the web view. It is the fallback source for statistics when no source
     * page is known.
     */
    private JSONObject pageJson;
    private TextView titleView;
    private Button actionButton;
    private TextProcessBar downloadProgressBar;
    private TextProcessBar secondaryProgressBar;
    /**
     * Field initializers run after the superclass constructor returns, so hostContext is already
     * set by BasePage at that point.
     */
    private DataManager dataManager = hostContext.getDataManager();
    /**
     * Filled lazily from preferences on the first click that finds it null or empty, then reused
     * as the trace source in statistics keys.
     */
    private String fromPage;
    private Resources resources;
    /**
     * Result of BrivoViaClientJSBridge.getPlayType. 1 selects the download flow, 0 shows the
     * disabled "即将开放" state, and any other value shows "进入游戏". In onClick only 2 opens the server
     * URL.
     */
    private int playType;
    /**
     * The URL passed to onLoad. onClick checks it for "game_article" to pick the enter-game
     * statistics key.
     */
    private String sourceUrl;
    private Boolean fromNotificationDetail = false;
    private Boolean fromNotificationSpecial = false;
    /**
     * True once a database record exists for the game. It selects between asking
     * GamePackageStateHelper and reading the record's own status codes.
     */
    private boolean hasLocalRecord = false;
    /**
     * -1 means the page was not opened from an alarm. Every stat branch tests for that before
     * calling FollowManager.
     */
    private int alarmType = -1;
    /**
     * Read from preferences and sent as the data field of download statistics when the page was
     * opened from a notification detail.
     */
    private int notificationGameId = 0;
    /**
     * Percentage shown on the progress bar while the record's status is 6, set by
     * PACKAGE_EXTRACTING_DATA_PACKAGE messages.
     */
    private int extractProgress = 0;

    /**
     * Wires the header and action views to this page's listeners and reads the notification and
     * alarm flags from preferences once. Later preference changes do not reach an open page.
     */
    public SpecialDownloadPage(Context context) {
        super(context, R.layout.main_special_download_page);
        resources = context.getResources();
        webView.setWebViewClient(new GamePageWebViewClient());
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        findView(R.id.btnSearch).setOnClickListener(this);
        titleView = (TextView) findView(R.id.tvHeaderBarTitle);
        titleView.setOnClickListener(this);
        actionButton = (Button) findView(R.id.btnSpecialDownload);
        actionButton.setOnClickListener(this);
        downloadProgressBar = (TextProcessBar) findView(R.id.pbDownloadProgress);
        secondaryProgressBar = (TextProcessBar) findView(R.id.pbDownloadProgress3);
        // The action button gets a touch listener as well as a click listener. onTouch returns
        // false, so the click still fires after the bar has seen the touch.
        actionButton.setOnTouchListener(this);
        fromNotificationDetail = hostContext.getPreferences().getBoolean("pref_key_from_notifictions_detail", false);
        fromNotificationSpecial = hostContext.getPreferences().getBoolean("pref_key_from_notifictions_special", false);
        notificationGameId = hostContext.getPreferences().getInt("pref_key_from_notifictions_id", 0);
        alarmType = hostContext.getPreferences().getInt("pref_key_from_notifictions_alarm_type_detail", -1);

    }

    @Override
    public void onLoad(Object args) {
        messageCenter.register(MessageType.WEBVIEW_EVENT_SET_TITLE, this);
        messageCenter.register(MessageType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, this);
        messageCenter.register(MessageType.WEBVIEW_EVENT_SHOW_SLIDE_SHOW, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_PREPARE, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_PAUSE, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_RESUME, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_CANCEL, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_PROGRESS_UPDATE, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_COMPLETE, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_ERROR, this);
        messageCenter.register(MessageType.PACKAGE_INSTALLED, this);
        messageCenter.register(MessageType.PACKAGE_START_SILENT_INSTALL, this);
        messageCenter.register(MessageType.PACKAGE_START_EXTRACTING_DATA_PACKAGE, this);
        messageCenter.register(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE, this);
        messageCenter.register(MessageType.PACKAGE_EXTRACTING_DATA_PACKAGE, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_RETRY, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_PENDING, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_QUEUE, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_STOP, this);
        if (args != null) {
            sourceUrl = (String) args;
            webView.load(sourceUrl);
        }
    }

    @Override
    public void onDetach() {
        messageCenter.unregister(MessageType.WEBVIEW_EVENT_SET_TITLE, this);
        messageCenter.unregister(MessageType.WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT, this);
        messageCenter.unregister(MessageType.WEBVIEW_EVENT_SHOW_SLIDE_SHOW, this);
        messageCenter.unregister(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        downloadProgressBar.release();
        secondaryProgressBar.release();
        hostContext.onPageDestroyed();
        if (null != webView && !webView.isDestroyed()) {
            ViewGroup parent = (ViewGroup) webView.getParent();
            if (null != parent) {
                parent.removeView(webView);
            }
            webView.destroy();
        }
    }

    @Override
    public boolean handleBack() {
        return false;
    }

    @Override
    public void onClick(View v) {
        // The source page is stored in preferences by whatever opened this page. It is read only
        // when the field is still null or empty, so an earlier value is kept for later clicks.
        if (fromPage == null || "".equals(fromPage)) {
            fromPage = hostContext.getPreferences().getString("open_game_detail_page_from_which_page", "");
        }
        switch (v.getId()) {
        case R.id.btnHeaderBarBack:
            messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
            break;
        case R.id.tvHeaderBarTitle:
            onTitleClicked();
            break;
        case R.id.btnSearch:

            Analytics.onSearchClick();
            statistics.countKey("btn_newsearch`lby``");
            break;
        case R.id.btnSpecialDownload:

            try {
                // The action keys off the label updateButtonState put on the progress bar, not off
                // downloadRecord. Any label renamed there must be renamed here too. "重试" resumes as
                // "继续" does; "安装中..." does nothing on click.
                if (playType == 1) {
                    // Filled by buildStatInfo and passed to the download launcher together with
                    // gameInfo.
                    JSONObject statInfo;
                    String buttonText = downloadProgressBar.getText();
                    if ("暂停".equals(buttonText)) {
                        // The final argument is passed as true here. Pause and resume act on the
                        // record's gameId and pkgName, not on anything read from the page JSON.
                        DownloadLauncher.pauseDownload(downloadRecord.gameId, downloadRecord.pkgName, true);
                        // When the page came from an alarm, FollowManager records the event
                        // instead of a plain statistics key. The same priority holds for resume,
                        // install and open.
                        if (-1 != alarmType) {
                            FollowManager.getInstance().trackPause(alarmType, downloadRecord.gameId);
                        }
                    } else if ("继续".equals(buttonText) || "重试".equals(buttonText)) {
                        DownloadLauncher.resumeDownload(downloadRecord.gameId, downloadRecord.pkgName);
                        if (-1 != alarmType) {
                            FollowManager.getInstance().trackResume(alarmType, downloadRecord.gameId);
                        }
                    } else if ("下载游戏".equals(buttonText) || "更新".equals(buttonText)) {
                        // A fresh download and an update differ only in stat type and trace
                        // source. Both start the same download task with the page's gameInfo.
                        statInfo = null;
                        String statType = "btn_down";
                        String traceInfo = "";
                        String key = String.valueOf(downloadRecord.gameId);
                        String data = "";
                        if ("下载游戏".equals(buttonText)) {
                            // Trace source priority for "下载游戏": a notification detail uses
                            // fromPage and sends notificationGameId as data. Otherwise an alarm
                            // uses FollowManager's stat page. Otherwise fromPage is used, or "" if
                            // it is empty, which makes buildStatInfo fall back to pageJson.
                            if (this.fromNotificationDetail) {
                                traceInfo = fromPage;
                                data = String.valueOf(this.notificationGameId);
                            } else if (-1 != alarmType) {
                                traceInfo = FollowManager.getInstance().getStatPage(alarmType);
                            } else {
                                if (fromPage != null && !"".equals(fromPage)) {
                                    traceInfo = fromPage;
                                }
                            }
                        } else {
                            statType = "btn_upgrade";
                            traceInfo = fromPage;
                        }

                        // The gameId string goes into buildStatInfo's third parameter and the
                        // notification game id into its fourth.
                        statInfo = buildStatInfo(statType, traceInfo, key, data);
                        startDownloadTask(gameInfo, statInfo);
                    } else if ("打开游戏".equals(buttonText)) {
                        BrivoViaClientJSBridge.startupApp(hostContext, downloadRecord.pkgName);
                        // Builds a yyyyMMddHHmmss timestamp that ends the open statistics key. For
                        // example, an open at 09:05:03 on 2 March of some year ends in
                        // "0302090503".
                        Calendar calendar = Calendar.getInstance();
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                        String ts = format.format(calendar.getTime());
                        if (-1 != alarmType) {
                            FollowManager.getInstance().trackOpen(alarmType, downloadRecord.gameId);
                        } else if (!TextUtils.isEmpty(fromPage)) {
                            // Statistics keys are backtick-separated: stat type, source page, game
                            // id, then an optional extra. For example, source "home" and game 42
                            // give "btn_open`home`42`" followed by the timestamp.
                            statistics.countKey("btn_open" + "`" + fromPage + "`" + downloadRecord.gameId + "`" + ts);
                        } else {
                            cn.brivovia.gamemanager.util.IoUtils.addStat(pageJson, "btn_open", null, null, ts);
                        }
                    } else if ("安装游戏".equals(buttonText)) {
                        // Installing reads the APK record back from the database rather than using
                        // downloadRecord, because downloadRecord may carry merged data-package
                        // bytes. When the database has no record, the click does nothing.
                        DownloadRecord record = dataManager.getApkDownloadRecord(downloadRecord.gameId, downloadRecord.pkgName);
                        if (record != null) {
                            hostContext.getMessageSender().send(20007, record);
                            if (-1 != alarmType) {
                                FollowManager.getInstance().trackInstall(alarmType, downloadRecord.gameId);
                            } else if (fromPage != null && !"".equals(fromPage)) {
                                statistics.countKey("btn_install" + "`" + fromPage + "`" + downloadRecord.gameId + "`");
                            } else {
                                cn.brivovia.gamemanager.util.IoUtils.addStat(pageJson, "btn_install", null, null, null);
                            }

                        }
                    }
                } else if (playType == 2) {
                    // Enter-game mode opens the game's serverUrl in a browser. For statistics, a
                    // source URL containing "game_article" takes priority over the alarm and over
                    // fromPage.
                    JSONObject gameBase = gameInfo.getJSONObject("base");
                    int gameId = gameBase.getInt("gameId");
                    String url = gameBase.getString("serverUrl");
                    AppHelper.openInBrowser(url);
                    if (sourceUrl != null && sourceUrl.contains("game_article")) {
                        statistics.countKey("btn_entergame" + "`" + fromPage + "`" + gameId + "`");
                    } else if (-1 != alarmType) {
                        FollowManager.getInstance().trackEnterGame(alarmType, gameId);
                    } else {
                        if (fromPage != null && !"".equals(fromPage)) {
                            statistics.countKey("btn_entergame" + "`" + fromPage + "`" + gameId + "`");
                        } else {
                            cn.brivovia.gamemanager.util.IoUtils.addStat(pageJson, "btn_entergame", null, null, null);
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception in these branches, such as a missing JSON key, is only printed,
                // and the click otherwise does nothing.
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }

    /**
     * Sets the button label, icon and progress from playType, hasLocalRecord and downloadRecord.
     * Without a local record, the package state codes map "0" to "下载游戏", "301" to "更新", "300" to
     * "打开游戏" and "200" to a disabled "安装中...". Any other code leaves the label empty and the icon
     * at 0. With a record, secondaryStatus 100 picks the label from status; any other value picks
     * it from secondaryStatus.
     */
    private void updateButtonState() {
        String text = "";
        int drawable = 0;

        if (playType == 1) { // 下载游戏
            // The button is re-enabled at the start of every refresh in download mode. A caller
            // that wants it disabled must call setEnabled(false) after this method returns.
            actionButton.setEnabled(true);
            if (!hasLocalRecord) { // 本地没有下载记录
                String opStatus = cn.brivovia.gamemanager.system.packagestate.GamePackageStateHelper.getPackageState(hostContext, downloadRecord.gameId, downloadRecord.pkgName, downloadRecord.versionCode);
                if ("0".equals(opStatus)) {
                    text = "下载游戏";
                    drawable = R.drawable.game_detail_btn_icon_download;

                } else if ("301".equals(opStatus)) {
                    text = "更新";
                    drawable = R.drawable.game_detail_btn_icon_download;
                } else if ("300".equals(opStatus)) {
                    text = "打开游戏";
                    drawable = R.drawable.game_detail_btn_icon_open;
                } else if ("200".equals(opStatus)) {
                    text = "安装中...";
                    actionButton.setEnabled(false);
                }
            } else {
                if (downloadRecord.secondaryStatus == 100) { // 本地有下载记录, 任务状态正常
                    switch (downloadRecord.status) {
                    case 0:
                        text = "暂停";
                        drawable = R.drawable.game_detail_btn_icon_pause;
                        break;
                    case 1:
                        text = "暂停";
                        drawable = R.drawable.game_detail_btn_icon_pause;
                        // Only status 1, the state after the file length is known, also pushes the
                        // percentage to the secondary bar.
                        secondaryProgressBar.setProgress(calcPercent(downloadRecord.downloadedBytes, downloadRecord.totalBytes));
                        break;
                    case 2:
                        text = "继续";
                        drawable = R.drawable.game_detail_btn_icon_start;
                        break;
                    case 3:
                        text = "安装游戏";
                        drawable = R.drawable.game_detail_btn_icon_install;
                        break;
                    case 4:
                        text = "重试";
                        drawable = R.drawable.game_detail_btn_icon_start;
                        break;
                    case 5:
                        text = "安装中...";
                        drawable = R.drawable.game_detail_btn_icon_install;
                        break;
                    case 6:
                        text = "重试";
                        drawable = R.drawable.game_detail_btn_icon_pause;
                        break;
                    case 7:
                        text = "继续";
                        drawable = R.drawable.game_detail_btn_icon_start;
                        break;
                    case 8:
                        text = "暂停";
                        drawable = R.drawable.game_detail_btn_icon_pause;
                        break;
                    case 9:
                        text = "继续";
                        drawable = R.drawable.game_detail_btn_icon_start;
                        break;
                    default:
                        text = "打开游戏";
                        drawable = R.drawable.game_detail_btn_icon_open;
                        break;
                    }
                } else { // 本地有下载记录, 下载任务出现异常
                    switch (downloadRecord.secondaryStatus) {
                    case 200:
                        text = "继续";
                        drawable = R.drawable.game_detail_btn_icon_start;
                        break;
                    case 300:
                        // With a pending retry the label is "暂停", so a click pauses the scheduled
                        // retry. Without one, a click resumes.
                        if (retryBundle != null) {
                            retryBundle.getInt("retryCount");
                            retryBundle.getInt("seconds");
                            text = "暂停";
                            drawable = R.drawable.game_detail_btn_icon_pause;
                            break;
                        }
                        text = "继续";
                        drawable = R.drawable.game_detail_btn_icon_start;
                        break;
                    case 401:
                        text = "安装游戏";
                        drawable = R.drawable.game_detail_btn_icon_install;
                        break;
                    default:
                        text = "重试";
                        drawable = R.drawable.game_detail_btn_icon_start;
                        break;
                    }
                }

                // During extraction (status 6) the bar shows extractProgress instead of byte
                // progress. Otherwise a zero totalBytes shows the label with no percentage rather
                // than dividing by zero.
                if (downloadRecord.status == 6) {
                    downloadProgressBar.setProgressText(Integer.valueOf(this.extractProgress), text);
                } else {
                    if (downloadRecord.totalBytes != 0) {
                        int percent = calcPercent(downloadRecord.downloadedBytes, downloadRecord.totalBytes);
                        downloadProgressBar.setProgressText(Integer.valueOf(percent), text);
                    } else {
                        downloadProgressBar.setProgressText(null, text);
                    }
                }
            }
        } else if (playType == 0) {
            // 即将开放
            try {
                JSONObject key = gameInfo.getJSONObject("key");
                key.getInt("gameId");
            } catch (JSONException e) {
            }
            // The JSON read above has no effect on this state. A coming-soon game always shows the
            // disabled "即将开放" on the secondary bar, with the main bar hidden.
            text = "即将开放";
            actionButton.setEnabled(false);
            secondaryProgressBar.setProgressText(null, "即将开放");
            secondaryProgressBar.setBitmap(-1);
            secondaryProgressBar.setVisibility(View.VISIBLE);
            downloadProgressBar.setVisibility(View.GONE);
        } else {
            text = "进入游戏";
            actionButton.setEnabled(true);
            downloadProgressBar.setVisibility(View.VISIBLE);
            secondaryProgressBar.setVisibility(View.GONE);
            // Enter-game mode shows only the label on the main bar. drawable stays 0, so the
            // setBitmap call below keeps the bar without an icon.
            downloadProgressBar.setBitmap(0);
            actionButton.setText("");
        }

        // 部分与进度条无关的信息在按钮上显示
        if (playType != 0) {
            downloadProgressBar.setBitmap(drawable);
            actionButton.setText("");
            // Labels that are not download progress states fill the bar to 100 and replace any
            // percentage text. Pause, continue and retry labels keep the percentage set above.
            if ("下载游戏".equals(text)) {
                downloadProgressBar.setProgress(100);
                downloadProgressBar.setProgressText(null, "下载游戏");
                downloadProgressBar.setVisibility(View.VISIBLE);
                secondaryProgressBar.setVisibility(View.GONE);
            } else if ("安装游戏".equals(text)) {
                downloadProgressBar.setProgress(100);
                downloadProgressBar.setProgressText(null, "安装游戏");
                downloadProgressBar.setVisibility(View.VISIBLE);
                secondaryProgressBar.setVisibility(View.GONE);
            } else if ("安装中...".equals(text)) {
                downloadProgressBar.setProgress(100);
                downloadProgressBar.setProgressText(null, "安装中...");
                downloadProgressBar.setVisibility(View.VISIBLE);
                secondaryProgressBar.setVisibility(View.GONE);
            } else if ("打开游戏".equals(text)) {
                downloadProgressBar.setProgress(100);
                downloadProgressBar.setProgressText(null, "打开游戏");
                downloadProgressBar.setVisibility(View.VISIBLE);
                secondaryProgressBar.setVisibility(View.GONE);
            } else if ("进入游戏".equals(text)) {
                downloadProgressBar.setProgress(100);
                downloadProgressBar.setProgressText(null, "进入游戏");
                downloadProgressBar.setVisibility(View.VISIBLE);
                secondaryProgressBar.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        downloadProgressBar.handleTouch(event);
        return false;
    }

    @Override
    public void onMessage(Message msg) {

        switch (msg.type) {

        case WEBVIEW_EVENT_SET_TITLE:
            // The sender check limits title and download-object updates to this page's own web
            // view.
            if (msg.sender == webView) {
                titleView.setText((String) msg.data);
            }
            break;
        case WEBVIEW_EVENT_SET_DOWNLOAD_OBJECT:
            if (msg.sender == webView) {
                parseDownloadObject(msg);
                Logger.debug("GameDetailPage>>>>>" + msg.data.toString());
            }
            break;
        case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK:
            DownloadRecord newTask = (DownloadRecord) msg.data;
            // Only tasks with downloadType 0 switch the page to its local record.
            if (isSameRecord(newTask) && newTask.downloadType == 0) {
                hasLocalRecord = true;
                // The record is reloaded through getMergedRecord so its bytes include the data
                // package, but the status codes are taken from the new task.
                downloadRecord = getMergedRecord(newTask.gameId, newTask.pkgName);
                if (downloadRecord != null) {
                    downloadRecord.status = newTask.status;
                    downloadRecord.secondaryStatus = newTask.secondaryStatus;
                    updateButtonState();
                }
            }
            break;
        case DOWNLOAD_EVENT_COMPLETE:
            // Completion forces status 3 so the button shows "安装游戏". When a data package is also
            // tracked, the bytes come from this event's record only.
            DownloadRecord ultronComplete = (DownloadRecord) msg.data;
            if (isSameRecord(ultronComplete)) {
                downloadRecord.status = 3;
                downloadRecord.secondaryStatus = ultronComplete.secondaryStatus;
                downloadRecord.downloadedBytes = ultronComplete.downloadedBytes;
                downloadRecord.totalBytes = ultronComplete.totalBytes;
                updateButtonState();
            }
            break;
        case DOWNLOAD_EVENT_ERROR:
            DownloadRecord errorObject = (DownloadRecord) msg.data;
            if (isSameRecord(errorObject)) {
                downloadRecord.status = errorObject.status;
                downloadRecord.secondaryStatus = errorObject.secondaryStatus;
                updateButtonState();
            }
            break;
        case PACKAGE_INSTALLED:
            Bundle installBundle = (Bundle) msg.data;
            // This local gameInfo shadows the field of the same name. Its gameId and package name
            // must both match the current record, and only in download mode.
            InstalledGameInfo gameInfo = installBundle.getParcelable("installed_game_info");
            if (downloadRecord != null && downloadRecord.gameId == gameInfo.gameId && playType == 1
                    && gameInfo.packageInfo.packageName.equals(downloadRecord.pkgName)) {
                // Clearing hasLocalRecord makes the next refresh ask GamePackageStateHelper for the
                // installed state instead of reading download states.
                hasLocalRecord = false;
                downloadRecord.status = 3;
                downloadRecord.secondaryStatus = 100;
                actionButton.setEnabled(true);
                updateButtonState();
            }
            break;
        case PACKAGE_START_EXTRACTING_DATA_PACKAGE:
            if (isSameRecord((DownloadRecord) msg.data)) {
                // Extraction start uses status 6 with a normal secondaryStatus, so the label comes
                // from the status table.
                downloadRecord.status = 6;
                downloadRecord.secondaryStatus = 100;
                actionButton.setEnabled(false);
                updateButtonState();
            }
            break;
        case PACKAGE_START_SILENT_INSTALL:
            DownloadRecord installRecord = (DownloadRecord) msg.data;
            if (isSameRecord(installRecord)) {
                downloadRecord.status = 5;
                downloadRecord.secondaryStatus = installRecord.secondaryStatus;
                updateButtonState();
                // Disabling comes after updateButtonState because that method enables the button
                // in download mode.
                actionButton.setEnabled(false);
            }
            break;
        case PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE:
            DownloadRecord errorRecord = (DownloadRecord) msg.data;
            if (isSameRecord(errorRecord)) {
                downloadRecord.status = 3;
                downloadRecord.secondaryStatus = errorRecord.secondaryStatus;
                updateButtonState();
                actionButton.setEnabled(true);
            }
            break;
        case DOWNLOAD_EVENT_PREPARE:
            DownloadRecord prepareRecord = (DownloadRecord) msg.data;
            if (isSameRecord(prepareRecord)) {
                downloadRecord.status = 0;
                downloadRecord.secondaryStatus = prepareRecord.secondaryStatus;
                updateButtonState();
            }
            break;
        case DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH:
            DownloadEventData receiveDataObject = (DownloadEventData) msg.data;
            // The record is nested inside DownloadEventData for this event, as it is for resume
            // and progress updates.
            if (isSameRecord(receiveDataObject.record)) {
                downloadRecord.status = 1;
                updateButtonState();
            }
            break;
        case DOWNLOAD_EVENT_PAUSE:
            DownloadRecord pauseRecord = (DownloadRecord) msg.data;
            if (isSameRecord(pauseRecord)) {
                downloadRecord.status = 2;
                updateButtonState();
            }
            break;
        case DOWNLOAD_EVENT_RESUME:
            DownloadEventData resumeObject = (DownloadEventData) msg.data;
            DownloadRecord resumeRecord = resumeObject.record;
            if (isSameRecord(resumeRecord)) {
                downloadRecord.status = 0;
                updateButtonState();
            }
            break;
        case DOWNLOAD_EVENT_CANCEL:
            DownloadRecord cancelRecord = (DownloadRecord) msg.data;
            if (isSameRecord(cancelRecord)) {
                // Cancel keeps the stored status codes and only redraws the button from them.
                updateButtonState();
            }
            break;
        case DOWNLOAD_EVENT_PROGRESS_UPDATE:
            DownloadEventData updateObject = (DownloadEventData) msg.data;
            DownloadRecord updateRecord = updateObject.record;
            if (isSameRecord(updateRecord)) {
                // Progress events force secondaryStatus back to 100, so any earlier error or retry
                // state is cleared. The bytes come from the event data, not from its record. For
                // example, 30 of 120 bytes gives 25%.
                downloadRecord.status = 1;
                downloadRecord.secondaryStatus = 100;
                downloadRecord.downloadedBytes = updateObject.downloadedBytes;
                downloadRecord.totalBytes = updateObject.totalBytes;
                updateButtonState();
            }
            break;
        case PACKAGE_EXTRACTING_DATA_PACKAGE:
            Bundle extractingBundle = (Bundle) msg.data;
            if (extractingBundle != null) {
                DownloadRecord record = extractingBundle.getParcelable("download_record");
                int progress = extractingBundle.getInt("progress");
                if (isSameRecord(record)) {
                    // The record from the bundle replaces downloadRecord entirely, so fields set
                    // from the page JSON or merged bytes are lost until another reload.
                    downloadRecord = record;
                    downloadRecord.status = 6;
                    this.extractProgress = progress;
                    updateButtonState();
                }
            }
            break;
        case DOWNLOAD_EVENT_RETRY:
            Bundle retryObject = (Bundle) msg.data;
            int gameId = retryObject.getInt("gameId");
            retryObject.getString("pkgName");

            // Matches on gameId only. The stored bundle lets the secondaryStatus 300 branch in
            // updateButtonState show pause.
            if (downloadRecord != null && downloadRecord.gameId == gameId) {
                this.retryBundle = retryObject;
                downloadRecord.secondaryStatus = 300;
                updateButtonState();
            }
            break;
        case DOWNLOAD_EVENT_PENDING:
            DownloadRecord pendingRecord = (DownloadRecord) msg.data;
            if (isSameRecord(pendingRecord)) {
                downloadRecord.status = 8;
                downloadRecord.secondaryStatus = pendingRecord.secondaryStatus;
                updateButtonState();
            }
            break;
        case DOWNLOAD_EVENT_QUEUE:
            DownloadRecord queueRecord = (DownloadRecord) msg.data;
            if (isSameRecord(queueRecord)) {
                downloadRecord.status = 7;
                downloadRecord.secondaryStatus = queueRecord.secondaryStatus;
                updateButtonState();
            }
            break;
        case DOWNLOAD_EVENT_STOP:
            DownloadRecord stopRecord = (DownloadRecord) msg.data;
            if (isSameRecord(stopRecord)) {
                downloadRecord.status = stopRecord.status;
                downloadRecord.secondaryStatus = stopRecord.secondaryStatus;
                updateButtonState();
            }
            break;
        default:
            super.onMessage(msg);
            break;
        }
    }

    /**
     * Returns a new action object when a source page is known. For an empty source it returns the
     * "statInfo" object from the page JSON, which may be null. The third and fourth parameters are
     * passed straight through to AppHelper.buildActionObject.
     */
    private JSONObject buildStatInfo(String statType, String fromPage, String data, String appId) {
        JSONObject statInfo;
        if (!"".equals(fromPage)) {
            statInfo = AppHelper.buildActionObject(statType, fromPage, data, appId);
        } else {
            statInfo = cn.brivovia.gamemanager.util.IoUtils.optJSONObject(pageJson, "statInfo");
        }
        return statInfo;
    }

    private boolean isSameRecord(DownloadRecord comparedRecord) {
        // Two records match only when both are non-null with the same gameId and pkgName, so
        // events for another game or package are ignored.
        return comparedRecord != null && downloadRecord != null
                && comparedRecord.gameId == downloadRecord.gameId
                && comparedRecord.pkgName.equals(downloadRecord.pkgName);
    }

    /**
     * Parses the web view's JSON string. "gameInfo" and its "base" are required, while "pkg" and
     * its "apk" are optional. In download mode an existing merged database record is used;
     * otherwise a new record is built from the JSON. The button is refreshed even when parsing
     * throws a JSONException, using whatever state was set before the failure.
     */
    private void parseDownloadObject(Message msg) {
        try {
            pageJson = new JSONObject((String) msg.data);
            gameInfo = pageJson.getJSONObject("gameInfo");
            JSONObject base = gameInfo.getJSONObject("base");
            JSONObject pkg = null;
            if (gameInfo.has("pkg")) {
                pkg = gameInfo.getJSONObject("pkg");
            }

            JSONObject apk = pkg != null && pkg.has("apk") ? pkg.getJSONObject("apk") : null;

            playType = BrivoViaClientJSBridge.getPlayType(base, pkg);
            if (playType == 1) {
                int gameId = base.getInt("gameId");
                String pkgName = apk.getString("pkgName");

                DownloadRecord record = getMergedRecord(gameId, pkgName);

                // An existing local record wins. Otherwise a record is built from the page JSON,
                // with a missing gameName or downloadUrl stored as "". versionCode is needed later
                // by GamePackageStateHelper.
                if (record != null) {
                    downloadRecord = record;
                    hasLocalRecord = true;
                } else {
                    downloadRecord = new DownloadRecord();
                    downloadRecord.versionCode = apk.getInt("versionCode");
                    downloadRecord.gameId = gameId;
                    downloadRecord.pkgName = pkgName;
                    if (base.has("gameName")) {
                        downloadRecord.gameName = base.getString("gameName");
                    } else {
                        downloadRecord.gameName = "";
                    }

                    if (apk.has("downloadUrl")) {
                        downloadRecord.downloadUrl = apk.getString("downloadUrl");
                    } else {
                        downloadRecord.downloadUrl = "";
                    }
                }
            }
            updateButtonState();
        } catch (JSONException e) {
            updateButtonState();
        }
    }

    /**
     * Wraps the game and statistics objects as {"gameInfo": ..., "statInfo": ...} and starts the
     * download with the launcher's second argument set to true. A JSON failure shows the toast
     * "启动下载任务失败." and no download starts.
     */
    static void startDownloadTask(JSONObject gameInfo, JSONObject statInfo) {

        try {
            JSONObject info = new JSONObject();
            info.put("gameInfo", gameInfo);
            info.put("statInfo", statInfo);
            DownloadLauncher.startGameDownload(info, true);
        } catch (JSONException e) {
            BrivoViaClientApplication.getInstance().showToast("启动下载任务失败.");
            e.printStackTrace();
        }
    }

    /**
     * 合并同一游戏的两条下载记录的进度与状态
     */
    private DownloadRecord getMergedRecord(int gameId, String pkgName) {
        // Combines the APK record with the data-package record for the same game. Only when both
        // exist with positive totalBytes are the data-package bytes added into the APK record
        // object, which is then returned. For example, 40 of 100 plus 10 of 300 becomes 50 of 400,
        // which shows as 12%. If either record is missing, the APK record comes back unchanged and
        // may be null.
        DownloadRecord ultronRecord = dataManager.getApkDownloadRecord(gameId, pkgName);
        DownloadRecord lebaoRecord = dataManager.getDataPackageDownloadRecord(gameId, pkgName);
        if (ultronRecord != null && lebaoRecord != null && ultronRecord.totalBytes > 0 && lebaoRecord.totalBytes > 0) {
            ultronRecord.downloadedBytes += lebaoRecord.downloadedBytes;
            ultronRecord.totalBytes += lebaoRecord.totalBytes;
            // A finished APK (status 3) takes the data package's status while that package is not
            // finished, so the button keeps reflecting the unfinished part.
            if (ultronRecord.status == 3 && lebaoRecord.status != 3) {
                ultronRecord.status = lebaoRecord.status;
            }
        }
        return ultronRecord;
    }

    private int calcPercent(long downloadedBytes, long totalLength) {
        int percent = 0;
        if (totalLength != 0) {
            // The multiplication happens in long before dividing, and the result truncates. For
            // example, 2047 of 2048 bytes gives 99 and 512 of 2048 gives 25.
            percent = (int) (100 * downloadedBytes / totalLength);
        } else {
            percent = 0; // 此时进度应该为0
        }

        return percent;
    }

}
