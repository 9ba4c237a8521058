/*
 * Drives MainActivity's game detail page through its JavaScript bridge and the download service.
 * openDetail switches to the page and hands over game info as the page's script would, then waits
 * for the button to read the download label. The tests follow a download into the system
 * installer, restart one that failed, start one from a link message, and resolve a signature
 * conflict by uninstalling the installed game and then installing.
 */
package cn.brivovia.gamemanager.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.ViewGroup;

import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.system.page.GameDetailPage;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.service.DownloadTestBase;
import cn.brivovia.gamemanager.system.ui.TextProcessBar;
import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's path: the detail page's download button, the service, the page's button following
 * the download, and the finished APK handed to the system installer.
 */
@RunWith(RobolectricTestRunner.class)
public class DetailPageDownloadTest extends DownloadTestBase {

    /** The detail page of a game, once its script handed over the game (playType 1: downloadable). */
    private GameDetailPage openDetail(final MainActivity main, JSONObject game) throws Exception {
        // The page is opened through a SWITCH_PAGE message whose URL points at game 1002 on the
        // stub's base URL.
        app.getMessageCenter().send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_GAME_DETAIL,
                Analytics.getBaseUrl(app) + "/game/detail.html?gameId=1002"), 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.currentPage instanceof GameDetailPage;
            }
        });
        GameDetailPage detail = (GameDetailPage) main.currentPage;
        final TextProcessBar bar = detail.getRootView().findViewById(R.id.pbDownloadProgress);
        // The page's first child in webViewContainer is the BrowserTab whose JavaScript interface
        // stands for the page script.
        BrowserTab tab = (BrowserTab) ((ViewGroup) detail.getRootView().findViewById(R.id.webViewContainer)).getChildAt(0);

        // what the page's script hands over
        game.getJSONObject("gameInfo").getJSONObject("base").put("playType", 1);
        ((BrowserTab.Channel) shadowOf(tab).getJavascriptInterface("BrivoViaNative")).invokeNativeMethod(new JSONObject()
                .put("clz", "BrivoViaClient").put("method", "setPackageInfo").put("args", game).toString());
        // The call goes through the BrivoViaNative interface as a JSON string naming clz, method
        // and args; playType 1 is what turns the button into the download label.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "下载".equals(bar.getText());
            }
        });
        return detail;
    }

    @Test
    public void downloadFromDetailPageEndsInTheInstaller() throws Exception {
        app.setGuideFinished(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        GameDetailPage detail = openDetail(main, downloadInfo("1002"));
        final TextProcessBar bar = detail.getRootView().findViewById(R.id.pbDownloadProgress);

        detail.getRootView().findViewById(R.id.btnDownload).performClick();
        // Clicking the detail button alone is enough to start the service download that reaches
        // status 3.
        DownloadRecord record = waitForStatus(1002, "cn.example.blockrun", 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Both conditions are needed: the button switches to the install label and an
                // activity start has been recorded.
                return "安装".equals(bar.getText()) && shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        Intent installer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals("file://" + record.targetPath, installer.getDataString());
    }

    @Test
    public void failedDownloadRestartsFromItsRetryButton() throws Exception {
        app.setGuideFinished(true);
        JSONObject game = downloadInfo("1002");
        // The APK URL points at a path the stub server does not serve, so the download fails.
        game.getJSONObject("gameInfo").getJSONObject("pkg").getJSONObject("apk").put("downloadUrl", server.getBaseUrl() + "/apk/missing.apk");
        GameDetailPage detail = openDetail(Robolectric.buildActivity(MainActivity.class).setup().get(), game);
        final TextProcessBar bar = detail.getRootView().findViewById(R.id.pbDownloadProgress);
        detail.getRootView().findViewById(R.id.btnDownload).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // After the failure the button shows the retry label.
                return "重试".equals(bar.getText());
            }
        });
        // A second click on the same button resumes the download, as the DOWNLOAD_EVENT_RESUME
        // message shows.
        detail.getRootView().findViewById(R.id.btnDownload).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(MessageType.DOWNLOAD_EVENT_RESUME) != null;
            }
        });
    }

    @Test
    public void downloadFromLinkFetchesTheInfoAndStarts() throws Exception {
        app.setGuideFinished(true);
        Robolectric.buildActivity(MainActivity.class).setup();
        // Only the game id is sent; the app fetches the rest of the download info itself.
        app.getMessageCenter().send(MessageType.URL_DIRECTION_DOWNLOAD_FROM_LOCAL, "1002", 3);
        waitForStatus(1002, "cn.example.blockrun", 3);
        // Exactly one downinfo request is made before the download starts.
        assertEquals(1, server.received("/tclient/downinfo.html").size());
    }

    @Test
    public void signatureConflictUninstallsTheInstalledGameThenInstalls() throws Exception {
        app.setGuideFinished(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageInfo installed = new PackageInfo();
        installed.packageName = "cn.example.blockrun";
        installed.applicationInfo = new ApplicationInfo();
        installed.applicationInfo.sourceDir = "/nonexistent/blockrun.apk";
        // The package is registered with the shadow PackageManager, and its source file does not
        // exist.
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The installed-game list is reloaded so it knows this package before the install message
        // arrives.
        app.getInstalledGameManager().load();
        DownloadRecord record = new DownloadRecord();
        record.pkgName = installed.packageName;
        record.targetPath = File.createTempFile("blockrun", ".apk").getPath();
        Bundle install = new Bundle();
        install.putParcelable("download_record", record);
        install.putBoolean("should_check_sign", false);
        // The bundle asks for no signature check and reports the signatures as not matching, which
        // leads to the conflict dialog.
        install.putBoolean("is_sign_matched", false);

        app.getMessageCenter().send(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY, install, 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return main.upgradeDialog != null && main.upgradeDialog.isShowing();
            }
        });
        main.upgradeDialog.findViewById(R.id.btnConfirmRight).performClick();
        // Confirming the dialog starts an ACTION_DELETE activity to uninstall the installed game.
        assertEquals(Intent.ACTION_DELETE, shadowOf(main).getNextStartedActivity().getAction());

        // the system removes the game and the package receiver reports it
        app.getMessageCenter().send(MessageType.PACKAGE_UNINSTALLED, app.getInstalledGameManager().findByPackageName(installed.packageName), 3);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The install waits for the PACKAGE_UNINSTALLED message and is started only after
                // it arrives.
                return shadowOf(main).peekNextStartedActivity() != null;
            }
        });
        // After the uninstall report the installer is started with the temporary file's path.
        assertEquals("file://" + record.targetPath, shadowOf(main).getNextStartedActivity().getDataString());
    }
}
