package cn.brivovia.gamemanager.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.service.DownloadTestBase;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeleteRecordCallbackTest extends DownloadTestBase {

    @Test
    public void confirmingTheDeleteDialogRemovesRecordsAndFiles() throws Exception {
        DownloadLauncher.startGameDownload(downloadInfo("1001"), false);
        DownloadRecord apk = waitForStatus(1001, "cn.example.starsea", 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY) != null;
            }
        });
        final DownloadRecord data = app.getDataManager().getDownloadRecordByKey(1001, "cn.example.starsea");

        new DeleteRecordCallback(null, apk).onConfirm(false);

        assertNull(apkRecord(1001, "cn.example.starsea"));
        assertNull(app.getDataManager().getDownloadRecordByKey(1001, "cn.example.starsea"));
        assertFalse(new File(apk.targetPath).exists());
        assertFalse(new File(data.targetPath).exists());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE) != null;
            }
        });
        assertNotNull(event(MessageType.WEBVIEW_PKG_STATES_CHANGE));
    }
}
