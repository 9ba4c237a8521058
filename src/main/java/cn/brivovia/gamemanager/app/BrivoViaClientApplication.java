/*
 * Holds the process-wide services and state, reachable through getInstance. onCreate records the
 * instance and decides whether this is the main process by comparing the process name with the
 * package name. It then runs AppStartupTask, which calls the package-private phases below. A
 * getter returns null for any service that the current process's phases did not build. The class
 * also polls the server for its interval, takes network-state messages through onMessage, and
 * binds the download service so that MessageSender gets its Messenger.
 */
package cn.brivovia.gamemanager.app;

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Messenger;
import android.os.Process;
import android.preference.PreferenceManager;
import android.widget.Toast;

import cn.brivovia.gamemanager.activity.UserGuideActivity;
import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.base.net.NetworkUtils;
import cn.brivovia.gamemanager.common.cache.BitmapCache;
import cn.brivovia.gamemanager.common.cache.TimedCache;
import cn.brivovia.gamemanager.common.clientparam.ClientParamFacade;
import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageSender;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.core.http.ImageDownloader;
import cn.brivovia.gamemanager.stat.StatReporter;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.browser.resolver.UrlResolver;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.system.database.DatabaseHelper;
import cn.brivovia.gamemanager.system.monitor.InstalledGameManager;
import cn.brivovia.gamemanager.system.monitor.ReceiverRegistrar;
import cn.brivovia.gamemanager.system.service.DownloadService;
import cn.brivovia.gamemanager.system.service.NotificationsPushService;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.thread.TaskQueueThread;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The application object. Its start-up (AppStartupTask) runs in every process: the main process
 * (named as the package) builds the storage, the bus, the stats and the services; the download
 * process (":download") registers the package, connectivity and media receivers and runs its
 * own worker.
 */
public class BrivoViaClientApplication extends Application implements MessageListener {

    /** Held while the core of start-up runs (phase one of AppStartupTask). */
    static final Object initLock = new Object();
    /**
     * Set in onCreate to the application context, so code that has no Context can reach one once
     * the process is up.
     */
    public static Context appContext;
    /** Signed in place of the data when the native treatment gives nothing. */
    public static final String DEFAULT_SIGN_DATA = "";
    /** The preference that points the client at its server (tests and the start command set it). */
    public static final String PREF_API_HOST = "pref_api_host";

    /**
     * Assigned first in onCreate; getInstance returns null until then.
     */
    private static BrivoViaClientApplication instance;

    /**
     * Read by prepareLaunch under initLock, and start-up runs from there only while this is false.
     */
    boolean startupStarted;
    /**
     * Computed once in onCreate: true only when the process name equals the package name.
     */
    boolean mainProcess;
    TimedCache responseCache;
    /** The store the response cache keeps its rows in. */
    DataManager responseCacheStore;
    MessageCenter messageCenter;
    ReceiverRegistrar receiverRegistrar;
    TaskQueueThread backgroundWorker;
    public BrowserTab browserTab;
    /**
     * Set to true by scheduleTasks before the polling thread starts. It is volatile, so other
     * threads see changes without locking.
     */
    volatile boolean polling;
    /**
     * Milliseconds between polls, 30 minutes at start. poll replaces it with the server's value
     * whenever that value is positive.
     */
    Integer pollInterval = 30 * 60 * 1000;
    /**
     * Stays UNAVAILABLE until initEnvironment reads the real type or a network message changes it.
     */
    NetworkType networkState = NetworkType.UNAVAILABLE;

    private SharedPreferences preferences;
    private DataManager dataManager;
    private StatReporter statReporter;
    private MessageSender messageSender;
    private BitmapCache bitmapCache;
    private UrlResolver urlResolver;
    private ImageDownloader imageDownloader;
    private InstalledGameManager installedGameManager;
    private ClientParamFacade clientParamFacade;
    private String sessionId;
    /**
     * Volatile so a change made on one thread is seen on the others. It is not stored, so it
     * resets when the process restarts.
     */
    private volatile boolean guideFinished;

    public static BrivoViaClientApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // instance and appContext are set before anything else, so start-up code can already call
        // getInstance.
        instance = this;
        appContext = getApplicationContext();
        // A sub-process such as :download is named package:download, so only the main process
        // matches the package name.
        mainProcess = getPackageName().equals(getCurrentProcessName());
        // Created in every process before start-up, because both kinds of process register on it.
        messageCenter = new MessageCenter();
        new AppStartupTask(this).run();
    }

    /** The name of the process this runs in, as the manifest gives it. */
    String getCurrentProcessName() {
        // API 28 and later give the name directly. The name can still be null, and then the list
        // of running processes is searched instead.
        if (Build.VERSION.SDK_INT >= 28) {
            String name = Application.getProcessName();
            if (name != null) {
                return name;
            }
        }
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null && am.getRunningAppProcesses() != null) {
            for (ActivityManager.RunningAppProcessInfo info : am.getRunningAppProcesses()) {
                // Finds this process by its pid.
                if (info.pid == Process.myPid()) {
                    return info.processName;
                }
            }
        }
        // The package-name fallback makes a process that cannot be identified count as the main
        // one.
        return getPackageName();
    }

    public boolean isMainProcess() {
        return mainProcess;
    }

    // ---- start-up phases (called by AppStartupTask) ----

    void initEnvironment() {
        // A new random id for each process start: a UUID without dashes, so 32 hex characters.
        // buildUrl sends it as si.
        sessionId = UUID.randomUUID().toString().replace("-", "");
        networkState = NetworkUtils.getNetworkType(this);
    }

    void initSettings() {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    void initStorage() {
        dataManager = new DataManager(new DatabaseHelper(this));
        // Opening the database creates its tables on the first start.
        dataManager.getWritableDb();
        // The response cache uses the same DataManager, so both share one database.
        responseCacheStore = dataManager;
    }

    void initServices() {
        messageSender = new MessageSender();
        // The same size as the cache that onMainActivityFinished rebuilds.
        bitmapCache = new BitmapCache(4 * 1024 * 1024);
        // Resolves against the same html folder that getWebRootPath returns.
        urlResolver = new UrlResolver(getWebRootPath(), getAssets());
        imageDownloader = new ImageDownloader();
        installedGameManager = new InstalledGameManager(this);
        clientParamFacade = new ClientParamFacade(this);
        // Takes the shared instance from StatReporter.getInstance rather than creating a new one.
        statReporter = StatReporter.getInstance(this);
    }

    /** The download process's core: settings, and the database the download service and receivers use. */
    void initSubProcess(boolean withStorage) {
        initEnvironment();
        initSettings();
        // Storage is optional here; without it, getDataManager returns null in this process.
        if (withStorage) {
            initStorage();
        }
        // Must exist before loadSubProcessData queues work onto it.
        backgroundWorker = new TaskQueueThread();
    }

    void startServices() {
        // BIND_AUTO_CREATE starts the service if needed. The connection hands its Messenger to
        // messageSender, so initServices must have run first.
        bindService(new Intent(this, DownloadService.class), new DownloadServiceConnection(), Context.BIND_AUTO_CREATE);
        // Started rather than bound, so it does not depend on this process's bindings.
        startService(new Intent(this, NotificationsPushService.class));
    }

    void loadData() {
        AppExecutor.runOnWorker(new Runnable() {
            public void run() {
                // The installed-game list loads on a worker thread rather than on the calling
                // thread.
                installedGameManager.load();
            }
        });
    }

    void startBackgroundTasks() {
        // The device specs are posted once per start, from a worker thread.
        AppExecutor.runOnWorker(new DeviceSpecsPoster(this));
    }

    void scheduleTasks() {
        // Set before start, so polling is already true whenever the thread first runs.
        polling = true;
        PollingThread pollingThread = new PollingThread(this);
        // Made a daemon, so it never keeps the process alive on its own.
        pollingThread.setDaemon(true);
        pollingThread.start();
    }

    void registerObservers() {
        // The network handler: NETWORK_STATE_CHANGED is registered in phase one. The main process's
        // end of the link from the download process:
        BackProcMessenger.registerReceiver(this, messageCenter);
        // URL-direct rules: the last pushed url_direct_rule, else the default rules; later pushes replace them.
        cn.brivovia.gamemanager.system.browser.urldirect.UrlRuleManager.getInstance().updateRules(preferences.getString("url_direct_rule", null));
    }

    void preloadResources() {
        // Posted to the main thread, because Android web views must be created there.
        AppExecutor.postToMain(new BrowserTabInitializer(this));
    }

    void initCommonModules() {
        // Calls NetworkUtils.getInstance early, so the instance exists before any page or receiver
        // asks for it.
        NetworkUtils.getInstance(this);
    }

    void handleNetworkState(NetworkType type) {
        setNetworkType(type);
        Logger.debug("network state: " + type);
    }

    void initSubProcessModules() {
        // The download process builds its own InstalledGameManager, separate from the one in the
        // main process.
        installedGameManager = new InstalledGameManager(this);
    }

    void startSubProcessServices() {
        // The download process gets its stats reporter here rather than in initServices.
        statReporter = StatReporter.getInstance(this);
    }

    /** Queued on the download process's worker, which starts last. */
    void loadSubProcessData() {
        backgroundWorker.enqueue(new Runnable() {
            public void run() {
                installedGameManager.load();
            }
        });
    }

    void registerSubProcessObservers() {
        // Network changes then arrive through onMessage.
        messageCenter.register(MessageType.NETWORK_STATE_CHANGED, this);
    }

    /** One poll of the server: it answers with the next poll interval in milliseconds. */
    void poll() {
        // A one-element array lets the reader write the interval back. It starts at the current
        // interval, so a failed poll keeps that interval.
        int[] result = {pollInterval.intValue()};
        ApiUrls.fetch(ApiUrls.buildUrl(this, "/tclient/poll.html").toString(), new IntegerResponseReader(this, result));
        // Zero or negative answers are ignored. For example, a reply of 600000 sets a 10-minute
        // interval, while 0 keeps the 30 minutes.
        pollInterval = result[0] > 0 ? result[0] : pollInterval;
    }

    /** Posts the device's specs to the server once; true when the server took them. */
    boolean postDeviceSpecs() {
        try {
            JSONObject specs = new JSONObject();
            specs.put("model", Build.MODEL);
            specs.put("api_level", Build.VERSION.SDK_INT);
            specs.put("screen", cn.brivovia.gamemanager.util.IoUtils.getScreenSize(this));
            specs.put("cpu_cores", cn.brivovia.gamemanager.util.IoUtils.getCpuCores());
            specs.put("ram", cn.brivovia.gamemanager.util.IoUtils.getTotalRam());
            // Posted to the devicespecs path, with the common parameters in the URL.
            JSONObject reply = ApiUrls.postJson(ApiUrls.buildUrl(this, "/tclient/devicespecs.html").toString(), specs);
            // Succeeds only when the reply's status field is "000000"; a null reply after a
            // network failure counts as failure.
            return reply != null && "000000".equals(reply.optString("status"));
        } catch (Exception e) {
            Logger.error("postDeviceSpecs: " + e);
            return false;
        }
    }

    /** Saves the first start time; notices read it for a week after the install. */
    void saveInitTime(long time) {
        // Written only once: a stored nonzero time is kept, so later starts do not move the week.
        if (getPreferences().getLong("pref_init_time", 0L) == 0L) {
            // The second key is the start time plus 7 days in milliseconds, which is 604800000
            // later. commit writes synchronously.
            getPreferences().edit().putLong("pref_init_time", time)
                    .putLong("pref_init_time_valida", time + 7L * 24 * 3600 * 1000).commit();
        }
    }

    public void onMessage(Message msg) {
        // data carries the NetworkType ordinal as an Integer, which values() maps back to the
        // type. Other message types and payloads are ignored.
        if (msg.type == MessageType.NETWORK_STATE_CHANGED && msg.data instanceof Integer) {
            handleNetworkState(NetworkType.values()[(Integer) msg.data]);
        }
    }

    // ---- the launcher and main screen ----

    /** Makes sure start-up ran before the main screen uses what it builds. */
    public void prepareLaunch() {
        // Waits while start-up's core holds initLock, then runs start-up only if startupStarted is
        // still false.
        synchronized (initLock) {
            if (!startupStarted) {
                new AppStartupTask(this).run();
            }
        }
    }

    /** Whether the guide (UserGuideActivity) was passed in this process. */
    public boolean isGuideFinished() {
        return guideFinished;
    }

    public void setGuideFinished(boolean finished) {
        guideFinished = finished;
    }

    public void onMainActivityFinished() {
        // Only rebuilt if a cache exists. The old cache is released and replaced by a fresh, empty
        // one of the same size, so getBitmapCache does not return null afterwards.
        if (bitmapCache != null) {
            bitmapCache.release();
            bitmapCache = new BitmapCache(4 * 1024 * 1024);
        }
    }

    /** A page closed its web view: the cookies its page set are written out. */
    public void onPageDestroyed() {
        // CookieManager.flush writes the cookies held in memory out to storage.
        android.webkit.CookieManager.getInstance().flush();
    }

    /** The page the user came through last (the detail page labels its download stats by it). */
    public void recordPageVisit(String className) {
        // commit writes synchronously on the calling thread.
        getPreferences().edit().putString("pref_key_from_which_page", className).commit();
    }

    // ---- getters ----

    public SharedPreferences getPreferences() {
        // Created lazily, so callers that run before initSettings still get the default
        // preferences.
        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(this);
        }
        return preferences;
    }

    public MessageCenter getMessageCenter() {
        return messageCenter;
    }

    public MessageSender getMessageSender() {
        return messageSender;
    }

    public boolean isServiceConnected() {
        // False before initServices runs, and false until the service connection hands over a
        // Messenger.
        return messageSender != null && messageSender.isConnected();
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public StatReporter getStatReporter() {
        return statReporter;
    }

    /** Stats are always counted: the client has no setting that turns them off. */
    public boolean isStatDisabled() {
        return false;
    }

    public TimedCache getTimedCache() {
        return responseCache;
    }

    public BitmapCache getBitmapCache() {
        return bitmapCache;
    }

    public NetworkType getNetworkType() {
        return networkState;
    }

    public void setNetworkType(NetworkType type) {
        networkState = type;
    }

    public NetworkUtils getNetworkMonitor() {
        // Goes through NetworkUtils.getInstance on every call instead of keeping a field.
        return NetworkUtils.getInstance(this);
    }

    public UrlResolver getUrlResolver() {
        return urlResolver;
    }

    public ImageDownloader getImageDownloader() {
        return imageDownloader;
    }

    public InstalledGameManager getInstalledGameManager() {
        return installedGameManager;
    }

    public ClientParamFacade getClientParamFacade() {
        return clientParamFacade;
    }

    public NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Opens the client from a notification. */
    public PendingIntent getContentIntent() {
        Intent intent = new Intent(this, UserGuideActivity.class);
        // NEW_TASK is required to start an activity from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent. FLAG_IMMUTABLE
        // stops whoever fires the intent from filling anything into it.
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The folder of the page templates (no scheme). */
    public String getWebRootPath() {
        // The html folder inside the app's private files directory.
        return new File(getFilesDir(), "html").getAbsolutePath();
    }

    /** Resolves the file requests of the pages' scripts. */
    public cn.brivovia.gamemanager.api.bridge.filecache.LocalFileManager getLocalFileManager() {
        // Creates a new LocalFileManager on every call, rooted at the same html folder.
        return new cn.brivovia.gamemanager.api.bridge.filecache.LocalFileManager(getWebRootPath());
    }

    /** The server's base address, e.g. http://127.0.0.1:8080 (no trailing slash). */
    public String getServerUrl() {
        // The preference takes priority; an unset or empty preference falls back to the api_host
        // string resource.
        String url = getPreferences().getString(PREF_API_HOST, null);
        if (url == null || url.length() == 0) {
            url = getString(R.string.api_host);
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMacAddress() {
        try {
            WifiManager wm = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = wm == null ? null : wm.getConnectionInfo();
            // A missing manager, connection info or address, and any exception, all give ""
            // instead of null.
            return info == null || info.getMacAddress() == null ? "" : info.getMacAddress();
        } catch (Exception e) {
            return "";
        }
    }

    public void showToast(String text) {
        showToast(text, Toast.LENGTH_SHORT);
    }

    public void showLongToast(String text) {
        showToast(text, Toast.LENGTH_LONG);
    }

    private void showToast(final String text, final int duration) {
        // Posted to the main thread, so a toast can be requested from any thread.
        AppExecutor.postToMain(new Runnable() {
            public void run() {
                Toast.makeText(BrivoViaClientApplication.this, text, duration).show();
            }
        });
    }

    /** Binds the download service and hands its Messenger to the sender. */
    class DownloadServiceConnection implements ServiceConnection {
        public void onServiceConnected(ComponentName name, IBinder service) {
            // A null binder leaves the previous Messenger in place.
            if (service != null) {
                messageSender.setMessenger(new Messenger(service));
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            // The sender has no Messenger until the binding connects again.
            messageSender.setMessenger(null);
        }
    }
}
