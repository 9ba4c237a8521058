/*
 * Reads the sizes straight from the record's byte counts, with no database access.
 */
package cn.brivovia.gamemanager.common.download;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;

/**
 * Sizes of a download being deleted, for the delete statistics. The rows are already gone when
 * DownloadLauncher asks, so the record handed in is the one measured.
 */
class DownloadSizeCalculator {

    /**
     * @return {downloaded bytes, total bytes, percent done}
     */
    static long[] getDownloadSizes(BrivoViaClientApplication app, DownloadRecord record) {
        long downloaded = record.downloadedBytes;
        long total = record.totalBytes;
        // Percent uses integer division and is 0 when total is 0 or negative; e.g. 512 of 2048
        // bytes gives 25.
        return new long[]{downloaded, total, total > 0 ? downloaded * 100 / total : 0};
    }
}
