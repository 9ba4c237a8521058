/*
 * Service that downloads an update: onCreate posts a custom-view notification, and the first start
 * command launches ApkDownloadTask with the "appUrl" extra.
 */
package cn.brivovia.gamemanager.system.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.widget.Toast;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gameqq.R;

public class UpgradeService extends Service {
    Notification notification;
    NotificationViewBuilder viewBuilder;
    long startTime;
    private boolean downloading;
    @Override
    public void onCreate() {
        super.onCreate();
        // 设置Notification
        notification = new Notification();
        notification.icon = R.drawable.notification_icon;
        notification.tickerText = "开始下载";
        notification.contentIntent =  BrivoViaClientApplication.getInstance().getContentIntent();

        // 自定义Notification视图
        viewBuilder = new NotificationViewBuilder(BrivoViaClientApplication.getInstance());
        viewBuilder.title = "爱玩";
        notification.contentView = viewBuilder.build();

        // 显示Notification
        BrivoViaClientApplication.getInstance().getNotificationManager().notify(0, notification);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // downloading is only ever set to true here, so later start commands on this instance just
        // show the toast.
        if (downloading) {
            Toast.makeText(this, "已启动后台下载, 请稍候.", Toast.LENGTH_SHORT).show();
        } else {
            downloading = true;
            String url = intent.getStringExtra("appUrl");
            // downloading is already true when the URL turns out to be missing, and the service
            // then stops itself.
            if (url == null) {
                Toast.makeText(this, "更新地址出错.", Toast.LENGTH_SHORT).show();
                this.stopSelf();
            } else {
                new ApkDownloadTask(this).execute(url);
            }
        }
        // If the process is killed, the system restarts the service and redelivers the same
        // intent, so onStartCommand runs again with that URL.
        return START_REDELIVER_INTENT;
    }
}
