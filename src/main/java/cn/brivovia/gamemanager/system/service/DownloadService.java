/*
 * Runs up to MAX_RUNNING DownloadWorker threads at once and keeps every other startable record in
 * the waiting list with status 8. Commands enter handleCommand, which calls the synchronized task
 * methods. These change a record's status through setStatus, so the object and its row change
 * together, and announce each change with send. Workers report through onFileLength, onProgress,
 * onRetry and onWorkerEnded. onWorkerEnded frees the slot and starts the next waiting record;
 * after a completed download it unpacks a data package and hands the APK to install once both
 * parts are complete.
 */
package cn.brivovia.gamemanager.system.service;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.MessageSender;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.datawrapper.DownloadEventData;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The download service. It runs in the download process and takes the commands DownloadLauncher
 * sends (20001 new task, 20002 start, 20003 resume, 20004 update record, 20005 stop, 20006 pause
 * all, 20007 install, 20008 pause) through its Messenger, or directly through sInstance. It
 * fetches APKs and data packages over HTTP into their target paths, keeps the download records
 * current and tells the main process through BackProcMessenger (DOWNLOAD_EVENT_*, PACKAGE_*).
 * Record status: 0 prepare, 1 downloading, 2 paused, 3 complete, 4 error, 6 extracting,
 * 7 queued for WiFi, 8 waiting for a free slot.
 */
public class DownloadService extends Service {

    /**
     * Set at the end of onCreate and cleared in onDestroy only if it still points to this
     * instance.
     */
    public static DownloadService sInstance;

    /**
     * Worker slots; with 2 workers running, a third enqueue gets status 8 and waits in the list.
     */
    static final int MAX_RUNNING = 2;

    BrivoViaClientApplication app;
    DataManager dataManager;
    private Messenger messenger;
    private NetworkStateListener networkListener;
    /**
     * Running workers by record id; addTask, startDownload and resumeDownload skip a record that
     * has an entry here.
     */
    final Map<Integer, DownloadWorker> workers = new HashMap<Integer, DownloadWorker>();
    /**
     * Records waiting for a slot, served oldest first by onWorkerEnded; like workers, it is only
     * touched under the service lock.
     */
    final LinkedList<DownloadRecord> waiting = new LinkedList<DownloadRecord>();

    @Override
    public void onCreate() {
        super.onCreate();
        app = BrivoViaClientApplication.getInstance();
        dataManager = app.getDataManager();
        // The handler is built on the service's main thread, so Messenger commands run there one
        // at a time.
        messenger = new Messenger(new DownloadCommandHandler(this));
        networkListener = new NetworkStateListener(this);
        app.getMessageCenter().register(MessageType.NETWORK_STATE_CHANGED, networkListener);
        // Nothing runs after a restart: what was running or waiting counts as paused.
        for (Object o : dataManager.getPendingDownloadRecords()) {
            DownloadRecord record = (DownloadRecord) o;
            // Status 7 records and pauses with secondary 200 are left as they are, so the WiFi
            // check below can pick them up.
            if (record.status == 0 || record.status == 1 || record.status == 8) {
                dataManager.updateDownloadStatus(record.id, -1, -1, 2, 100);
            }
        }
        sInstance = this;
        // On WiFi this starts what was queued for it; on any other network nothing starts here.
        onNetworkChanged(app.getNetworkType());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After the process is killed, the system recreates the service, and onCreate marks what
        // was running as paused again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        app.getMessageCenter().unregister(networkListener);
        // Holding the lock keeps onWorkerEnded from removing entries while the map is iterated;
        // each worker is asked to pause rather than cancel.
        synchronized (this) {
            for (DownloadWorker worker : workers.values()) {
                worker.stop(DownloadWorker.STOP_PAUSE, 100);
            }
        }
        if (sInstance == this) {
            sInstance = null;
        }
    }

    /**
     * One entry for every command, whether it came through the Messenger or a direct call.
     */
    public void handleCommand(int what, Bundle data) {
        if (data == null) {
            data = new Bundle();
        }
        // A Bundle arriving through the Messenger was written in another process; without this
        // class loader, getParcelable cannot rebuild a DownloadRecord.
        data.setClassLoader(DownloadRecord.class.getClassLoader());
        switch (what) {
            case 20001:
                // A missing add_queue reads as false, so the record is downloaded rather than
                // queued for WiFi.
                addTask((DownloadRecord) data.getParcelable(MessageSender.KEY_PARCELABLE), data.getBoolean("add_queue"));
                break;
            case 20002:
                startDownload(data.getInt("game_id"), data.getString("pkg_name"), data.getBoolean("should_callback_js"),
                        data.getBoolean("download_error"), parseJson(data.getString("json_object")));
                break;
            case 20003:
                resumeDownload(data.getInt("game_id"), data.getString("pkg_name"), parseJson(data.getString("json_object")));
                break;
            case 20004:
                updateRecord((DownloadRecord) data.getParcelable(MessageSender.KEY_PARCELABLE));
                break;
            case 20005:
                stopAll(data.getBoolean("cancel_notify"), data.getBoolean("auto_stop"));
                break;
            case 20006:
                pauseAll();
                break;
            case 20007:
                install((DownloadRecord) data.getParcelable(MessageSender.KEY_PARCELABLE));
                break;
            case 20008:
                pauseDownload(data.getInt("game_id"), data.getString("pkg_name"), data.getBoolean("by_user"));
                break;
            default:
                Logger.warn("DownloadService: unknown command " + what);
        }
    }

    /**
     * Absent and malformed JSON both give null.
     */
    private static JSONObject parseJson(String json) {
        try {
            return json == null ? null : new JSONObject(json);
        } catch (Exception e) {
            return null;
        }
    }

    /** A record DownloadLauncher has just saved: queue it for WiFi, or download it. */
    public synchronized void addTask(DownloadRecord record, boolean addQueue) {
        if (record == null) {
            return;
        }
        // The stored row wins over the passed copy, so the current status and byte counts are
        // used; an unknown id keeps the passed record.
        DownloadRecord stored = dataManager.getDownloadRecordById(record.id);
        if (stored != null) {
            record = stored;
        }
        // Already running: a repeated command does nothing.
        if (workers.containsKey(record.id)) {
            return;
        }
        if (addQueue) {
            // Status 7 waits until onNetworkChanged sees WiFi.
            setStatus(record, 7, 100);
            send(MessageType.DOWNLOAD_EVENT_QUEUE, record);
        } else {
            enqueue(record);
        }
    }

    public synchronized void startDownload(int gameId, String pkgName, boolean shouldCallbackJs, boolean downloadError, JSONObject json) {
        for (DownloadRecord record : recordsOf(gameId, pkgName)) {
            // Skips complete and running records; a paused, queued or failed one is enqueued, and
            // one already waiting moves to the end of the list.
            if (record.status != 3 && !workers.containsKey(record.id)) {
                enqueue(record);
            }
        }
    }

    public synchronized void resumeDownload(int gameId, String pkgName, JSONObject json) {
        for (DownloadRecord record : recordsOf(gameId, pkgName)) {
            if (record.status != 3 && !workers.containsKey(record.id)) {
                // The resume event goes out first, followed by enqueue's prepare or pending event.
                send(MessageType.DOWNLOAD_EVENT_RESUME, new DownloadEventData(record, record.downloadedBytes, record.totalBytes));
                enqueue(record);
            }
        }
    }

    /**
     * Pauses the game's downloads. byUser false marks the pause as the network's (secondary 200),
     * so that WiFi resumes it.
     */
    public synchronized void pauseDownload(int gameId, String pkgName, boolean byUser) {
        for (DownloadRecord record : recordsOf(gameId, pkgName)) {
            // Pauses both the APK and the data package of the game.
            pause(record, byUser ? 100 : 200, MessageType.DOWNLOAD_EVENT_PAUSE);
        }
    }

    public synchronized void pauseAll() {
        // Covers preparing, downloading, WiFi-queued and waiting records, as well as any that have
        // a worker.
        for (DownloadRecord record : activeRecords()) {
            pause(record, 100, MessageType.DOWNLOAD_EVENT_PAUSE);
        }
    }

    /** Leaving the app without keeping downloads: everything stops and the service ends. */
    public synchronized void stopAll(boolean cancelNotification, boolean autoStop) {
        for (DownloadRecord record : activeRecords()) {
            pause(record, 100, MessageType.DOWNLOAD_EVENT_STOP);
        }
        // Ends the service; onDestroy then asks any worker still in the map to pause.
        stopSelf();
    }

    public synchronized void updateRecord(DownloadRecord record) {
        if (record != null) {
            dataManager.saveDownloadRecord(record);
        }
    }

    /** Hands a downloaded APK to the installer flow of the main process. */
    public void install(DownloadRecord record) {
        // With no file at the target path, nothing is sent.
        if (record == null || record.targetPath == null || !new File(record.targetPath).exists()) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable("download_record", record);
        bundle.putBoolean("should_check_sign", true);
        bundle.putBoolean("is_sign_matched", false);
        // The install runs in the main process; as in send, the message code is the MessageType
        // constant's position.
        BackProcMessenger.send(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY.ordinal(), bundle);
    }

    /** WiFi is back: start what waits for it. */
    synchronized void onNetworkChanged(NetworkType type) {
        // Only WiFi starts anything; losing WiFi pauses nothing here.
        if (type != NetworkType.WIFI) {
            return;
        }
        for (Object o : dataManager.getPendingDownloadRecords()) {
            DownloadRecord record = (DownloadRecord) o;
            // Status 7 is a record queued for WiFi; status 2 with secondary 200 is one that
            // pauseDownload paused on the network's behalf.
            if (record.status == 7 || (record.status == 2 && record.secondaryStatus == 200)) {
                enqueue(record);
            }
        }
    }

    private List<DownloadRecord> recordsOf(int gameId, String pkgName) {
        List<DownloadRecord> list = new ArrayList<DownloadRecord>();
        // At most two records, the APK first and then the data package, and either may be missing.
        DownloadRecord apk = dataManager.getApkDownloadRecord(gameId, pkgName);
        if (apk != null) {
            list.add(apk);
        }
        DownloadRecord data = dataManager.getDataPackageDownloadRecord(gameId, pkgName);
        if (data != null) {
            list.add(data);
        }
        return list;
    }

    private List<DownloadRecord> activeRecords() {
        List<DownloadRecord> list = new ArrayList<DownloadRecord>();
        for (Object o : dataManager.getPendingDownloadRecords()) {
            DownloadRecord record = (DownloadRecord) o;
            // A record with a worker counts even when its stored status is none of these.
            if (record.status == 0 || record.status == 1 || record.status == 7 || record.status == 8
                    || workers.containsKey(record.id)) {
                list.add(record);
            }
        }
        return list;
    }

    private void pause(DownloadRecord record, int secondary, MessageType event) {
        // A running worker is only told to stop; its status and event are written when it reports
        // to onWorkerEnded.
        DownloadWorker worker = workers.get(record.id);
        if (worker != null) {
            worker.stop(event == MessageType.DOWNLOAD_EVENT_STOP ? DownloadWorker.STOP_STOP : DownloadWorker.STOP_PAUSE, secondary);
            return;
        }
        removeWaiting(record.id);
        // A complete or extracting record is left alone; any other becomes status 2 with the given
        // secondary.
        if (record.status != 3 && record.status != 6) {
            setStatus(record, 2, secondary);
            send(event, record);
        }
    }

    private void removeWaiting(int id) {
        // Iterates backwards, so removing index i does not skip the element that moves into that
        // index.
        for (int i = waiting.size() - 1; i >= 0; i--) {
            if (waiting.get(i).id == id) {
                waiting.remove(i);
            }
        }
    }

    private void enqueue(DownloadRecord record) {
        // Removing first means the list never holds a record twice.
        removeWaiting(record.id);
        if (workers.size() < MAX_RUNNING) {
            setStatus(record, 0, 100);
            send(MessageType.DOWNLOAD_EVENT_PREPARE, record);
            DownloadWorker worker = new DownloadWorker(this, record);
            workers.put(record.id, worker);
            // One thread per worker, named after the record id.
            new Thread(worker, "download-" + record.id).start();
        } else {
            setStatus(record, 8, 100);
            waiting.add(record);
            send(MessageType.DOWNLOAD_EVENT_PENDING, record);
        }
    }

    void setStatus(DownloadRecord record, int status, int secondary) {
        record.status = status;
        record.secondaryStatus = secondary;
        // The record's current byte counts are written along with the status, so the row and the
        // object match.
        dataManager.updateDownloadStatus(record.id, record.downloadedBytes, record.totalBytes, status, secondary);
    }

    static void send(MessageType type, Object data) {
        // The message code is the constant's position in MessageType.
        BackProcMessenger.send(type.ordinal(), data);
    }

    /** The server told the length: the record is downloading now. */
    void onFileLength(DownloadWorker worker) {
        DownloadRecord record = worker.record;
        setStatus(record, 1, 100);
        send(MessageType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH, new DownloadEventData(record, record.downloadedBytes, record.totalBytes));
    }

    /**
     * Saves the progress and tells the pages. False when the record is gone (deleted meanwhile):
     * the worker then cancels.
     */
    boolean onProgress(DownloadWorker worker) {
        DownloadRecord record = worker.record;
        // Runs without the service lock and touches only the row and the worker's own record.
        if (dataManager.getDownloadRecordById(record.id) == null) {
            return false;
        }
        // The stored status stays 1 while the byte counts grow; the in-memory status is not
        // changed.
        dataManager.updateDownloadStatus(record.id, record.downloadedBytes, record.totalBytes, 1, 100);
        send(MessageType.DOWNLOAD_EVENT_PROGRESS_UPDATE, new DownloadEventData(record, record.downloadedBytes, record.totalBytes));
        return true;
    }

    void onRetry(DownloadWorker worker) {
        DownloadRecord record = worker.record;
        // Set in memory only; the row keeps its secondary until the next setStatus.
        record.secondaryStatus = 300;
        Bundle bundle = new Bundle();
        bundle.putInt("gameId", record.gameId);
        bundle.putString("pkgName", record.pkgName);
        send(MessageType.DOWNLOAD_EVENT_RETRY, bundle);
    }

    void onWorkerEnded(DownloadWorker worker, int result) {
        DownloadRecord record = worker.record;
        boolean install = false;
        synchronized (this) {
            // Freeing the slot first lets the waiting check below see the correct worker count.
            workers.remove(record.id);
            switch (result) {
                case DownloadWorker.STOP_PAUSE:
                case DownloadWorker.STOP_STOP:
                    setStatus(record, 2, worker.pauseSecondary);
                    send(result == DownloadWorker.STOP_STOP ? MessageType.DOWNLOAD_EVENT_STOP : MessageType.DOWNLOAD_EVENT_PAUSE, record);
                    break;
                case DownloadWorker.STOP_CANCEL:
                    // Only the partial file is removed; the record's row is not changed here.
                    new File(record.targetPath).delete();
                    send(MessageType.DOWNLOAD_EVENT_CANCEL, record);
                    break;
                case DownloadWorker.FAILED:
                    // Status 4 with secondary 400 marks the failure.
                    setStatus(record, 4, 400);
                    send(MessageType.DOWNLOAD_EVENT_ERROR, record);
                    break;
                default:
                    setStatus(record, 3, 100);
                    send(MessageType.DOWNLOAD_EVENT_COMPLETE, record);
                    install = true;
            }
            // Exactly one slot has just been freed, so at most one waiting record starts, the
            // oldest.
            if (!waiting.isEmpty() && workers.size() < MAX_RUNNING) {
                enqueue(waiting.removeFirst());
            }
        }
        // Outside the lock, so a long extraction does not block commands or other workers'
        // reports.
        if (install) {
            // The data package is unpacked before the install check, so the check sees it back at
            // status 3.
            if (record.downloadType == 1) {
                new DataPackageExtractor(this, record).extract();
            }
            installIfReady(record.gameId, record.pkgName);
        }
    }

    /** The game's APK goes to the installer once it and its data package are complete. */
    private void installIfReady(int gameId, String pkgName) {
        DownloadRecord apk = dataManager.getApkDownloadRecord(gameId, pkgName);
        DownloadRecord data = dataManager.getDataPackageDownloadRecord(gameId, pkgName);
        // For example, if the APK is complete (3) while the data package is still 1, nothing
        // happens now, and the data package's own completion calls this again; with no data
        // package record, the APK alone is enough.
        if (apk != null && apk.status == 3 && (data == null || data.status == 3)) {
            install(apk);
        }
    }
}
