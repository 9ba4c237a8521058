/*
 * On success copies the file, then notifies synchronously; on failure nothing is copied and no
 * message is sent.
 */
package cn.brivovia.gamemanager.common.download;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.util.IoUtils;

/**
 * Told by the image downloader when a download's game icon arrived at record.iconPath: keeps a
 * copy under the game's own icon name and tells the pages.
 */
public class IconDownloadCallback {

    final DownloadRecord record;
    final String targetPath;

    IconDownloadCallback(DownloadRecord record, String targetPath) {
        this.record = record;
        this.targetPath = targetPath;
    }

    public void onIconDownloaded(boolean success) {
        if (success) {
            // The copy happens before the message, so listeners can read targetPath as soon as
            // they hear of it.
            IoUtils.copyFile(record.iconPath, targetPath);
            // MODE_SYNC calls the listeners on the downloader's callback thread before this method
            // returns.
            BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.DOWNLOAD_EVENT_ICON_DOWNLOADED, record, MessageCenter.MODE_SYNC);
        }
    }
}
