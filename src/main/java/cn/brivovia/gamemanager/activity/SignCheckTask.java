/*
 * Decides on a worker whether the downloaded APK may be installed over the installed game. With
 * checkSign the signatures are read and compared; otherwise the caller's matchSign is the answer.
 * The outcome is posted to the main thread. There the loading indicator is hidden, and then either
 * installApk runs for the record or the conflict dialog opens with a SignConflictCallback for it.
 */
package cn.brivovia.gamemanager.activity;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.thread.AppExecutor;

import java.util.Arrays;

/**
 * Before installing over an installed game: compares the signature of the downloaded APK with the
 * installed one (worker thread), then on the main thread installs, or shows the signature
 * conflict dialog that offers to uninstall the installed game first.
 */
class SignCheckTask implements Runnable {

    final MainActivity activity;
    final boolean matchSign;
    final boolean checkSign;
    final InstalledGameInfo installedGame;
    final DownloadRecord record;

    SignCheckTask(MainActivity activity, boolean matchSign, boolean checkSign, InstalledGameInfo installedGame, DownloadRecord record) {
        this.activity = activity;
        this.matchSign = matchSign;
        this.checkSign = checkSign;
        this.installedGame = installedGame;
        this.record = record;
    }

    @Override
    public void run() {
        // matched is final so the posted Runnable can capture it; reading the archive is file I/O,
        // kept off the main thread.
        final boolean matched = checkSign ? signaturesMatch() : matchSign;
        AppExecutor.postToMain(new Runnable() {
            public void run() {
                // The loading indicator is hidden on both paths before the next step.
                activity.hideLoading();
                if (matched) {
                    MainActivity.callInstallApk(activity, record);
                } else {
                    MainActivity.callShowSignConflictDialog(activity, new SignConflictCallback(activity, record));
                }
            }
        });
    }

    /** An APK whose signature cannot be read is left to the system installer to judge. */
    boolean signaturesMatch() {
        PackageManager pm = activity.getPackageManager();
        // Reads the signatures of the file at record.targetPath; the result is null when the
        // archive cannot be parsed.
        PackageInfo apk = pm.getPackageArchiveInfo(record.targetPath, PackageManager.GET_SIGNATURES);
        Signature[] installed;
        try {
            installed = pm.getPackageInfo(installedGame.packageInfo.packageName, PackageManager.GET_SIGNATURES).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            // A package that is no longer installed has nothing to conflict with, so it counts as
            // a match.
            return true;
        }
        if (apk == null || apk.signatures == null || installed == null) {
            return true;
        }
        // Arrays.equals compares element by element in order, e.g. the same single signature on
        // both sides gives true, while two signatures in swapped order give false.
        return Arrays.equals(apk.signatures, installed);
    }
}
