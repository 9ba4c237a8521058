/*
 * Holds one URL-keyed download as five public fields; since url is the key, two tasks with the
 * same url stand for the same row.
 */
package cn.brivovia.gamemanager.system.pojo;

/**
 * A download keyed by its URL, as kept in the download_tasks table.
 */
public class DownloadTask {

    public String url;
    public String targetPath;
    public long downloadedBytes;
    public long totalBytes;
    public int status;

    public DownloadTask(String url, String targetPath, long downloadedBytes, long totalBytes, int status) {
        this.url = url;
        this.targetPath = targetPath;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.status = status;
    }
}
