/*
 * Gives tests the app with a running download service and a log of every message. startDownloads
 * sets WiFi, a mounted card with free blocks and a created DownloadService. It points the app's
 * message sender at the service's binder, registers this class for every MessageType and empties
 * the APK directory. stopDownloads destroys the service. Subclasses then poll events, the data
 * manager's records or the stub server through waitFor.
 */
package cn.brivovia.gamemanager.system.service;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.os.Messenger;

import cn.brivovia.gamemanager.activity.StubServerTestBase;
import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.util.AppHelper;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/**
 * The app with the stub server, WiFi, a mounted card with room, and the download service. Under
 * Robolectric there is no download process: the test creates the service and binds the app's
 * sender to it (the host's part).
 */
public abstract class DownloadTestBase extends StubServerTestBase implements MessageListener {

    protected DownloadService service;
    private ServiceController<DownloadService> controller;
    /**
     * Copy-on-write, so event can iterate while onMessage appends without a concurrent
     * modification failure.
     */
    protected final List<Message> events = new CopyOnWriteArrayList<Message>();

    @Before
    public void startDownloads() throws Exception {
        app.setNetworkType(NetworkType.WIFI);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        setFreeSpace(100000);
        controller = Robolectric.buildService(DownloadService.class).create();
        service = controller.get();
        // Handing the binder from onBind to the app's sender makes messages the app sends reach
        // this service in the same process.
        app.getMessageSender().setMessenger(new Messenger(service.onBind(null)));
        for (MessageType type : MessageType.values()) {
            app.getMessageCenter().register(type, this);
        }
        // A short retry delay keeps retried downloads from stretching the polls.
        DownloadWorker.retryDelayMs = 10;
        // Each test starts with an empty APK directory. listFiles returns null when the directory
        // is missing, and the loop condition checks for that.
        File[] old = AppHelper.getApksDir(app).listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    @After
    public void stopDownloads() {
        controller.destroy();
    }

    /**
     * Registers stats for the external storage directory: 100000 blocks in total, with blocks as
     * both the free and the available count.
     */
    protected static void setFreeSpace(int blocks) {
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    public void onMessage(Message msg) {
        events.add(msg);
    }

    protected JSONObject downloadInfo(String gameId) {
        return ApiUrls.requestUrl(ApiUrls.getDownloadInfoUrl(app, gameId), null);
    }

    /**
     * Returns the first recorded message of the type, or null. Later messages of that type stay
     * hidden until events is cleared.
     */
    protected Message event(MessageType type) {
        for (Message msg : events) {
            if (msg.type == type) {
                return msg;
            }
        }
        return null;
    }

    /**
     * Idles the main looper first, so a toast posted there has been shown before its text is read.
     */
    protected String toast() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowToast.getTextOfLatestToast();
    }

    protected DownloadRecord apkRecord(int gameId, String pkg) {
        return app.getDataManager().getApkDownloadRecord(gameId, pkg);
    }

    /**
     * Waits until the APK record exists with the given status, then reads it again from the data
     * manager and returns that record.
     */
    protected DownloadRecord waitForStatus(final int gameId, final String pkg, final int status) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                DownloadRecord r = apkRecord(gameId, pkg);
                return r != null && r.status == status;
            }
        });
        return apkRecord(gameId, pkg);
    }
}
