/*
 * Wraps a download record with its two byte counts so the three can cross a process boundary in
 * one Parcel. writeToParcel and the CREATOR must write and read the fields in the same order.
 */
package cn.brivovia.gamemanager.common.message.datawrapper;

import android.os.Parcel;
import android.os.Parcelable;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;

/**
 * Data of the download progress events: the record and its byte counts. Parcelable, as the
 * download process sends it to the main process.
 */
public class DownloadEventData implements Parcelable {
    public DownloadRecord record;
    public long downloadedBytes;
    public long totalBytes;

    public DownloadEventData(DownloadRecord record, long downloadedBytes, long totalBytes) {
        this.record = record;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
    }

    public int describeContents() {
        return 0;
    }

    /**
     * The order is record, then downloadedBytes, then totalBytes. createFromParcel reads them back
     * in that order, so a new field must go at the same place in both.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(record, flags);
        dest.writeLong(downloadedBytes);
        dest.writeLong(totalBytes);
    }

    public static final Parcelable.Creator<DownloadEventData> CREATOR = new Parcelable.Creator<DownloadEventData>() {
        public DownloadEventData createFromParcel(Parcel in) {
            // The DownloadRecord class loader is passed so that unparcelling can find and build
            // the record's class.
            DownloadRecord record = in.readParcelable(DownloadRecord.class.getClassLoader());
            // Java evaluates arguments left to right, so the first readLong fills downloadedBytes
            // and the second fills totalBytes, which matches the write order.
            return new DownloadEventData(record, in.readLong(), in.readLong());
        }

        public DownloadEventData[] newArray(int size) {
            return new DownloadEventData[size];
        }
    };
}
