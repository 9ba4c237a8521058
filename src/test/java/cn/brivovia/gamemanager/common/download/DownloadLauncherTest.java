/*
 * Robolectric tests that run DownloadLauncher end to end on the DownloadTestBase fixture.
 * downloadInfo builds a game's JSON and server serves the files, while helpers wait for a record's
 * status and read posted events and the last toast. The cases cover a completed APK download
 * handed to the installer, a download queued on a mobile network and then paused and resumed, the
 * version warning dialog, refusals for no space or no network, and a failing URL that retries and
 * then errors.
 */
package cn.brivovia.gamemanager.common.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.common.message.IndexSwitchMessage;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.service.DownloadTestBase;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadLauncherTest extends DownloadTestBase {

    static final String PKG = "cn.example.blockrun";

    @Test
    public void gameDownloadReachesServerCompletesAndGoesToInstaller() throws Exception {
        DownloadLauncher.startGameDownload(downloadInfo("1002"), true);

        // waitForStatus polls until the record for game 1002 and its package reaches status 3, the
        // state this test treats as complete. The stored total must then equal the size of the
        // file on disk.
        DownloadRecord record = waitForStatus(1002, PKG, 3);
        assertEquals(new File(record.targetPath).length(), record.totalBytes);
        // The stub server must have received a request for the package's APK path.
        assertFalse(server.received("/apk/" + PKG + "_9102.apk").isEmpty());
        // The installer hand-over comes after completion, so the test waits for that event before
        // it reads the other events.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY) != null;
            }
        });
        assertNotNull(event(MessageType.DOWNLOAD_EVENT_RECEIVE_FILE_LENGTH));
        assertEquals(PKG, ((DownloadRecord) event(MessageType.DOWNLOAD_EVENT_COMPLETE).data).pkgName);
        // The installer event carries a Bundle whose download_record parcelable must point at the
        // same file that the stored record names.
        Bundle install = (Bundle) event(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY).data;
        assertEquals(record.targetPath, ((DownloadRecord) install.getParcelable("download_record")).targetPath);
    }

    @Test
    public void mobileNetworkQueuesUntilWifiAndPauseResumeWork() throws Exception {
        // With a mobile network set before the start, the launcher queues the download instead of
        // fetching it; the record reaches status 7 and a toast is shown.
        app.setNetworkType(NetworkType.MOBILE_3G);
        DownloadLauncher.startGameDownload(downloadInfo("1001"), false);
        waitForStatus(1001, "cn.example.starsea", 7);
        assertEquals("已加入下载队列,WiFi下自动下载.", toast());

        DownloadLauncher.pauseDownload(1001, "cn.example.starsea", true);
        waitForStatus(1001, "cn.example.starsea", 2);
        // Mode 1 delivers the WiFi change at once, so the status can be checked on the next line.
        // A paused record stays at status 2 until resumeDownload is called.
        app.setNetworkType(NetworkType.WIFI);
        app.getMessageCenter().send(MessageType.NETWORK_STATE_CHANGED, NetworkType.WIFI.ordinal(), 1);
        assertEquals(2, apkRecord(1001, "cn.example.starsea").status);

        DownloadLauncher.resumeDownload(1001, "cn.example.starsea");
        waitForStatus(1001, "cn.example.starsea", 3);
        // The data-package record gives the extract path where data.txt must appear; the
        // clear-installing event marks the point where extraction has finished.
        final DownloadRecord data = app.getDataManager().getDataPackageDownloadRecord(1001, "cn.example.starsea");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(MessageType.PACKAGE_CLEAR_INSTALLING_OR_EXTRACTING_STATE) != null;
            }
        });
        assertTrue(new File(data.extractPath, "cn.example.starsea/data.txt").exists());
    }

    @Test
    public void incompatibleGameAsksFirstAndDownloadsOnlyWhenTheUserInsists() throws Exception {
        JSONObject info = downloadInfo("1002");
        // Raising the APK's lowVer requirement far above the device makes the game incompatible,
        // so the launcher shows the version dialog and creates no record.
        info.getJSONObject("gameInfo").getJSONObject("pkg").getJSONObject("apk").put("lowVer", "99|99.0");
        DownloadLauncher.startGameDownload(info, true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(MessageType.SHOW_VERSION_INFO_MESSAGE_BOX) != null;
            }
        });
        IndexSwitchMessage box = (IndexSwitchMessage) event(MessageType.SHOW_VERSION_INFO_MESSAGE_BOX).data;
        // The dialog's first field is its text, second is the callback and third is the game id.
        assertTrue(((String) box.first).startsWith("《方块跑酷》需要安卓99.0版本以上"));
        assertEquals("1002", box.third);
        assertNull(apkRecord(1002, PKG));

        ((ConfirmCallback) box.second).onCancel(false);
        waitForStatus(1002, PKG, 3);
    }

    @Test
    public void noDownloadWithoutSpaceOrNetwork() throws Exception {
        // With zero free space the launcher refuses and shows a toast. With space but no network
        // it refuses with a different toast, and neither attempt leaves a record.
        setFreeSpace(0);
        DownloadLauncher.startGameDownload(downloadInfo("1002"), false);
        assertEquals("存储卡容量不足,方块跑酷未能下载.", toast());

        setFreeSpace(100000);
        app.setNetworkType(NetworkType.UNAVAILABLE);
        DownloadLauncher.startGameDownload(downloadInfo("1002"), false);
        assertEquals("启动下载失败,无法连接网络.", toast());
        assertNull(apkRecord(1002, PKG));
    }

    @Test
    public void brokenDownloadRetriesThenFails() throws Exception {
        JSONObject info = downloadInfo("1002");
        // Pointing downloadUrl at a path the stub server does not serve makes every attempt fail.
        info.getJSONObject("gameInfo").getJSONObject("pkg").getJSONObject("apk").put("downloadUrl", server.getBaseUrl() + "/apk/missing.apk");
        DownloadLauncher.startGameDownload(info, false);

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(MessageType.DOWNLOAD_EVENT_ERROR) != null;
            }
        });
        // A retry event has been sent by the time of the final error, and the record is left at
        // status 4.
        assertNotNull(event(MessageType.DOWNLOAD_EVENT_RETRY));
        assertEquals(4, apkRecord(1002, PKG).status);
    }
}
