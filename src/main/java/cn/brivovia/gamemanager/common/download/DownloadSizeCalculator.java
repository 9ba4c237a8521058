package cn.brivovia.gamemanager.common.download;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;

/**
 * Sizes of a game's download (APK plus its data package), for the delete statistics.
 */
class DownloadSizeCalculator {

    /**
     * @return {downloaded bytes, total bytes, percent done}, or null when the game has no APK record
     */
    static long[] getDownloadSizes(BrivoViaClientApplication app, DownloadRecord record) {
        DownloadRecord apk = app.getDataManager().getDownloadRecordByPath(record.gameId, record.pkgName);
        if (apk == null) {
            return null;
        }
        long downloaded = apk.downloadedBytes;
        long total = apk.totalBytes;
        DownloadRecord data = app.getDataManager().getDownloadRecordByKey(record.gameId, record.pkgName);
        if (data != null) {
            downloaded += data.downloadedBytes;
            total += data.totalBytes;
        }
        return new long[]{downloaded, total, total > 0 ? downloaded * 100 / total : 0};
    }
}
