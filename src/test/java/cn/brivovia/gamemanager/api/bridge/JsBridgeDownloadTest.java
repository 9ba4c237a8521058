/*
 * Drives a whole download through the page's bridge against an in-process DownloadService: start
 * on a mobile network, list, stop, resume once on WiFi, then ask for an install. statusAfter reads
 * progress from the download record in the data manager, and install requests show up as
 * USE_SYSTEM_INSTALLER_IN_ACTIVITY messages.
 */
package cn.brivovia.gamemanager.api.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.Messenger;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.service.DownloadService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

/** C1 download control called by the page's script: queue, list, stop, resume, install. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeDownloadTest extends BridgeTestBase {

    private static final String KEY = "\"gameInfo\":{\"key\":{\"gameId\":1002,\"pkgName\":\"cn.example.blockrun\"}}";

    /**
     * Polls the record of game 1002 up to 500 times, idling the main looper and sleeping 20 ms
     * each round; returning -1 on timeout makes the caller's assertEquals show the failure.
     */
    private int statusAfter(int status) throws Exception {
        for (int i = 0; i < 500; i++) {
            DownloadRecord r = app.getDataManager().getApkDownloadRecord(1002, "cn.example.blockrun");
            if (r != null && r.status == status) {
                return status;
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return -1;
    }

    @Test
    public void downloadControlFromThePage() throws Exception {
        // the host's part: the download service (its own process on a device) and a card with room
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, 100000, 100000);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        // Binds the app's message sender straight to the service's binder, so requests from the
        // bridge reach the service in this process.
        app.getMessageSender().setMessenger(new Messenger(service.get().onBind(null)));
        app.setNetworkType(NetworkType.MOBILE_3G);
        listen(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY);

        // The args are the text ApiUrls.requestUrl gives for game 1002's download info URL,
        // inserted as is.
        call("startDownloadApp", ApiUrls.requestUrl(ApiUrls.getDownloadInfoUrl(app, "1002"), null).toString());
        assertEquals(7, statusAfter(7)); // queued until WiFi
        call("getCurDownloadingTasksAsync", "{\"callbackId\":\"1\"}");
        JSONObject task = callback("1").getJSONObject("data").getJSONArray("list").getJSONObject(0);
        assertEquals("cn.example.blockrun", task.getString("pkgName"));

        call("stopDownloadApp", "{" + KEY + "}");
        assertEquals(2, statusAfter(2));
        // Switched to WiFi before the resume, after which the test expects status 3 rather than 7.
        app.setNetworkType(NetworkType.WIFI);
        call("resumeDownloadApp", "{\"callbackId\":\"2\"," + KEY + "}");
        assertTrue(callback("2").getBoolean("result"));
        assertEquals(3, statusAfter(3));
        awaitMessage(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY); // the service's own install at the end

        // Drops the service's own install message, so the next wait can only find the one the
        // page's installApp asks for.
        messages.clear();
        call("installApp", "{" + KEY + "}");
        Bundle install = (Bundle) awaitMessage(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY).data;
        assertEquals(1002, ((DownloadRecord) install.getParcelable("download_record")).gameId);
        service.destroy();
    }
}
