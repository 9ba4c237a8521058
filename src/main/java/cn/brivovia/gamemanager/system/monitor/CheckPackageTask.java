/*
 * Runs on a worker after a package is added: when the Google framework is absent, it hands the
 * package to GameInstallHelper, which decides whether a prompt is shown.
 */
package cn.brivovia.gamemanager.system.monitor;

import android.content.Context;

import cn.brivovia.gamemanager.util.PackageUtils;

final class CheckPackageTask implements Runnable {
    final Context context;
    final String packageName;

    CheckPackageTask(Context context, String packageName) {
        this.context = context;
        this.packageName = packageName;
    }

    @Override
    public void run() {
        if (!PackageUtils.isGoogleFrameworkInstalled(context)) {
            GameInstallHelper.showGsfPrompt(context, packageName);
        }
    }
}
