/*
 * Extends UpdateDownloadTask and works through UpgradeService's shared fields. The constructor
 * stamps startTime, and each progress update rebuilds the notification's view from viewBuilder and
 * reposts it under id 0. At the end it cancels that id, finishes the download and stops the
 * service.
 */
package cn.brivovia.gamemanager.system.service;

import java.io.File;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.util.UpdateDownloadTask;

/**
 * UpgradeService's background download: the same download as the foreground one, with the
 * progress in the service's notification (id 0); at the end the installer opens and the service
 * stops.
 */
class ApkDownloadTask extends UpdateDownloadTask {
    final UpgradeService service;

    ApkDownloadTask(UpgradeService service) {
        super(service, null);
        this.service = service;
        service.startTime = System.currentTimeMillis();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is the published progress; the new value reaches the notification only through
        // a freshly built view.
        service.viewBuilder.progress = values[0];
        service.notification.contentView = service.viewBuilder.build();
        BrivoViaClientApplication.getInstance().getNotificationManager().notify(0, service.notification);
    }

    @Override
    protected void onPostExecute(File file) {
        BrivoViaClientApplication.getInstance().getNotificationManager().cancel(0);
        finishDownload(file);
        service.stopSelf();
    }
}
