/*
 * Tests the app's package, connectivity and storage broadcast handling end to end under
 * Robolectric. Each test registers the receivers, then changes state and broadcasts. For packages
 * it installs into or removes from the shadow package manager; for networks it changes the shadow
 * connectivity state. It then waits for MessageType events, download record statuses or started
 * activities. The events list, waitFor and the app come from DownloadTestBase, whose @Before runs
 * ahead of registerReceivers. So the download service and the all-types message listener already
 * exist when the receivers are registered.
 */
package cn.brivovia.gamemanager.system.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import cn.brivovia.gamemanager.activity.PromptGsfActivity;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.system.service.DownloadTestBase;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The package receiver runs in the download process; the test registers it (the host's part) and
 * delivers the broadcast the system sends after an install.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageReceiverTest extends DownloadTestBase {

    @Before
    public void registerReceivers() {
        new ReceiverRegistrar().registerReceivers();
        app.setNetworkType(NetworkType.WIFI);
    }

    /**
     * Puts a PackageInfo with this version, APK path and requested permissions into the shadow
     * package manager before broadcasting ACTION_PACKAGE_ADDED. A receiver that looks the package
     * up therefore finds it. With no permissions given, the varargs yields an empty array, not
     * null.
     */
    private void install(String pkg, int versionCode, String apkPath, String... permissions) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.requestedPermissions = permissions;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apkPath;
        shadowOf(app.getPackageManager()).installPackage(info);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }

    /**
     * Polls through waitFor until any message of the type has been recorded. event returns the
     * first match, so an event left over from earlier in the test satisfies the wait at once. That
     * is why events is cleared before a repeat is awaited.
     */
    private void waitForEvent(final MessageType type) throws Exception {
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(type) != null;
            }
        });
    }

    @Test
    public void packageAddedAndRemovedUpdateRecordsAndPages() throws Exception {
        String pkg = "cn.example.blockrun";
        DownloadLauncher.startGameDownload(downloadInfo("1002"), false);
        // The download of game 1002 must reach status 3 before the install, because the install
        // uses the record's targetPath as the package's source dir.
        DownloadRecord record = waitForStatus(1002, pkg, 3);

        install(pkg, 13, record.targetPath);
        final File apk = new File(record.targetPath);
        // auto_delete_pkg is on by default: the record and the APK go
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return event(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE) != null && !apk.exists();
            }
        });
        assertNull(apkRecord(1002, "cn.example.blockrun"));
        // The PACKAGE_INSTALLED payload is a Bundle holding the matched DownloadRecord under
        // download_record, which shows the install was tied to game 1002.
        Bundle bundle = (Bundle) event(MessageType.PACKAGE_INSTALLED).data;
        assertEquals(1002, ((DownloadRecord) bundle.getParcelable("download_record")).gameId);
        assertEquals(1002, app.getInstalledGameManager().findByPackageName(pkg).gameId);
        assertTrue(app.getDataManager().hasAppInstall(pkg));
        InstalledGameInfo game = app.getInstalledGameManager().findByPackageName(pkg);
        // compareTo on the same instance must return 0.
        assertEquals(0, game.compareTo(game));

        // An update: the system's removal with EXTRA_REPLACING, then the new version's install.
        events.clear();
        // Because events was just cleared, the checks below see only this removal and reinstall. A
        // removal flagged EXTRA_REPLACING sends no PACKAGE_UNINSTALLED, and the package is still
        // counted as installed.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg))
                .putExtra(Intent.EXTRA_REPLACING, true));
        // Version 14 comes from a new temporary file, since the first APK was deleted along with
        // its record.
        install(pkg, 14, File.createTempFile("blockrun", ".apk").getPath());
        waitForEvent(MessageType.PACKAGE_INSTALLED);
        assertNull(event(MessageType.PACKAGE_UNINSTALLED));
        assertTrue(app.getDataManager().hasAppInstall(pkg));

        // The package is dropped from the shadow package manager first, so the plain removal
        // broadcast refers to a package that is really gone.
        shadowOf(app.getPackageManager()).removePackage(pkg);
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + pkg)));
        waitForEvent(MessageType.PACKAGE_UNINSTALLED);
        assertNull(app.getInstalledGameManager().findByPackageName(pkg));
        assertFalse(app.getDataManager().hasAppInstall(pkg));
    }

    @Test
    public void gamesNeedingGoogleFrameworkGetThePromptWhoseDownloadWorks() throws Exception {
        // Both games share one temporary APK; only the second requests the C2DM receive
        // permission.
        File apk = File.createTempFile("game", ".apk");
        install("cn.example.gmsgame", 1, apk.getPath());
        install("cn.example.gcmgame", 1, apk.getPath(), "com.google.android.c2dm.permission.RECEIVE");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(app).peekNextStartedActivity() != null;
            }
        });
        // Only the game that requests the permission gets PromptGsfActivity, with its package name
        // in extra_pkg_label. The following assertNull shows no second prompt was started for the
        // other game.
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(PromptGsfActivity.class.getName(), prompt.getComponent().getClassName());
        assertEquals("cn.example.gcmgame", prompt.getStringExtra("extra_pkg_label"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Building the prompt from the captured intent shows its dialog. Confirming it starts a
        // download whose record for game 504484 and com.google.android.gsf must reach status 3.
        Robolectric.buildActivity(PromptGsfActivity.class, prompt).setup();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnConfirmRight).performClick();
        waitForStatus(504484, "com.google.android.gsf", 3);
    }

    @Test
    public void connectivityAndStorageBroadcastsReachTheAppAndStartTheWifiQueue() throws Exception {
        // The active network becomes a connected UMTS mobile network, which the app reports as
        // MOBILE_3G once the broadcast is handled.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForEvent(MessageType.NETWORK_STATE_CHANGED);
        assertEquals(NetworkType.MOBILE_3G, app.getNetworkType());
        // Started on 3G, the download of game 1002 settles at status 7 rather than 3.
        DownloadLauncher.startGameDownload(downloadInfo("1002"), false);
        waitForStatus(1002, "cn.example.blockrun", 7);

        // Switching the active network to WiFi and broadcasting again moves the same record on to
        // status 3 and sets the network type back to WIFI.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitForStatus(1002, "cn.example.blockrun", 3);
        assertEquals(NetworkType.WIFI, app.getNetworkType());

        // A media-mounted broadcast comes back as an EXTERNAL_STORAGE_STATE event whose data is
        // Boolean.TRUE.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///sdcard")));
        waitForEvent(MessageType.EXTERNAL_STORAGE_STATE);
        assertEquals(Boolean.TRUE, event(MessageType.EXTERNAL_STORAGE_STATE).data);
    }
}
