/*
 * Registers three receivers on the application: connectivity, package add/replace/remove, and
 * storage media. The application's network type is seeded first, so a value exists before any
 * connectivity broadcast arrives. Each receiver is given this registrar and reaches the
 * application through its app field. Calling registerReceivers again registers new receiver
 * objects and overwrites the fields.
 */
package cn.brivovia.gamemanager.system.monitor;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.net.NetworkUtils;

/**
 * 广播接收者注册类
 */
public class ReceiverRegistrar {

    /**
     * Taken from the application singleton when the registrar is constructed; receivers and tasks
     * read it as owner.app.
     */
    BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();

    // 网络连接变化广播
    private BroadcastReceiver connectivityReceiver;

    // 安装、卸载游戏广播接收，监听数据库
    private BroadcastReceiver packageReceiver;

    // 扩展储存卡挂载和卸载广播
    private BroadcastReceiver mediaReceiver;

    public void registerReceivers() {
        app.setNetworkType(NetworkUtils.getNetworkType(app));

        // 网络变化
        connectivityReceiver = new ConnectivityReceiver(this);
        app.registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // 包（Package）安装、卸载监听
        packageReceiver = new PackageReceiver(this);
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        // Package broadcasts carry a package: URI, so without this scheme the filter would match
        // none of them.
        packageFilter.addDataScheme("package");
        app.registerReceiver(packageReceiver, packageFilter);

        // 存储空间监听
        mediaReceiver = new MediaStateReceiver(this);
        IntentFilter mediaFilter = new IntentFilter();
        mediaFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
        mediaFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
        mediaFilter.addAction(Intent.ACTION_MEDIA_CHECKING);
        mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_NOFS);
        mediaFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
        mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        // Media broadcasts carry a file: URI for the volume, so the filter needs this scheme to
        // match them.
        mediaFilter.addDataScheme("file");
        app.registerReceiver(mediaReceiver, mediaFilter);
    }
}
