/*
 * Reads the total and available bytes of the file system holding the APK download directory and
 * posts them as CHECK_SDCARD_SIZE in UI mode. The list order, total first and available second, is
 * what StorageView.updateSize reads.
 */
package cn.brivovia.gamemanager.util;

import android.app.Activity;
import android.os.StatFs;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * After a new download task: re-reads the storage that downloads go to and tells the side menu's
 * storage view (CHECK_SDCARD_SIZE with [total bytes, free bytes]).
 */
public class DownloadChecker {

    public static void check(Activity activity) {
        File dir = AppHelper.getApksDir(activity);
        // Without a download directory no message is sent.
        if (dir == null) {
            return;
        }
        StatFs stat = new StatFs(dir.getAbsolutePath());
        List<Long> sizes = new ArrayList<Long>();
        // getTotalBytes and getAvailableBytes need API level 18.
        sizes.add(stat.getTotalBytes());
        sizes.add(stat.getAvailableBytes());
        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.CHECK_SDCARD_SIZE, sizes, MessageCenter.MODE_UI);
    }
}
