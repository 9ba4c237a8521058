/*
 * Goes through deleting a finished game from the space manager page. It downloads game 1001 with
 * its data package, opens MainActivity on that page and clicks the row's action button. It then
 * checks that a confirmation dialog is shown first, and that confirming removes both download
 * records and both files and sends the completion and package-state events.
 */
package cn.brivovia.gamemanager.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.service.DownloadTestBase;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeleteRecordCallbackTest extends DownloadTestBase {

    @Test
    public void spaceManagerDeleteAsksThenRemovesRecordsAndFiles() throws Exception {
        DownloadLauncher.startGameDownload(downloadInfo("1001"), false);
        // waitForStatus returns the APK's record once it reaches status 3, including its
        // targetPath for the file check.
        DownloadRecord apk = waitForStatus(1001, "cn.example.starsea", 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waiting for the installer event means the download pipeline has finished with
                // the APK before the data package record is read.
                return event(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY) != null;
            }
        });
        final DownloadRecord data = app.getDataManager().getDataPackageDownloadRecord(1001, "cn.example.starsea");

        // With the guide marked finished, MainActivity can be built directly.
        app.setGuideFinished(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        app.getMessageCenter().send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_SPACE_MANAGER, null), 3);
        // Idling the main looper runs the page switch, so currentPage is the space manager when
        // read below.
        shadowOf(Looper.getMainLooper()).idle();
        final ListView list = main.currentPage.getRootView().findViewById(R.id.lvNativeList);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The game shows as one row while its APK and data package records both exist.
                return list.getAdapter().getCount() == 1;
            }
        });
        // getView with a null convertView builds a new row from the adapter, and its action button
        // gets the click.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnItemAction).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The APK record is still there after the click, so deletion waits for the dialog.
        assertNotNull(apkRecord(1001, "cn.example.starsea")); // it asks first
        main.upgradeDialog.findViewById(R.id.btnConfirmRight).performClick();

        // The records and files are gone as soon as the confirm click returns, while the events
        // below may arrive later.
        assertNull(apkRecord(1001, "cn.example.starsea"));
        assertNull(app.getDataManager().getDataPackageDownloadRecord(1001, "cn.example.starsea"));
        assertFalse(new File(apk.targetPath).exists());
        assertFalse(new File(data.targetPath).exists());
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE) != null;
            }
        });
        assertNotNull(event(MessageType.WEBVIEW_PKG_STATES_CHANGE));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The list then refreshes itself down to no rows.
                return list.getAdapter().getCount() == 0;
            }
        });
    }
}
