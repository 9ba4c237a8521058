package cn.brivovia.gamemanager.system.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.brivovia.gamemanager.thread.AppExecutor;

/**
 * 安装、卸载游戏广播接收，监听数据库
 */
class PackageReceiver extends BroadcastReceiver {

    final ReceiverRegistrar owner;

    PackageReceiver(ReceiverRegistrar owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent data) {
        String action = data.getAction();
        // The package name is the scheme-specific part of the URI, e.g. "package:com.example.game"
        // gives "com.example.game".
        String packageName = data.getData().getSchemeSpecificPart();
        // Only installs trigger the framework check. Database work runs on a worker thread, and
        // replacements are ignored: the removal that comes before an update's install is not an
        // uninstall.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            GameInstallHelper.postPackageCheck(context.getApplicationContext(), packageName);

            AppExecutor.runOnWorker(new PackageInstallTask(this, packageName));

        } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action) && !data.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {

            AppExecutor.runOnWorker(new PackageRemoveTask(this, packageName));

        } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
            // 暂时忽略该事件
        }
    }
}
