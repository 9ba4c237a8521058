/*
 * Carries one download between the database, the pages and the download process. DownloadService
 * changes its status, secondaryStatus and byte counts, and the record crosses processes inside
 * Bundles as a Parcelable. writeToParcel and CREATOR must handle the same fields in the same order
 * and with the same types, because a Parcel carries no names; a field added to one and not the
 * other shifts every later value.
 */
package cn.brivovia.gamemanager.system.pojo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One download (an APK, downloadType 0, or a game's data package, downloadType 1) as stored in the
 * download_records table and handed between the pages and the download service process.
 */
public class DownloadRecord implements Parcelable {

    /**
     * Row id; the long constructor leaves it at 0, and the parcel carries it first.
     */
    public int id;
    public int gameId;
    public String pkgName;
    public String gameName;
    public String versionName;
    public int versionCode;
    public String downloadUrl;
    public String targetPath;
    public String iconUrl;
    public String iconPath;
    public String extraData;
    /**
     * DownloadService writes both counts with every status change, so the row keeps the last known
     * values.
     */
    public long downloadedBytes;
    public long totalBytes;
    /** 0 prepare, 1 downloading, 2 paused, 3 complete, 5 installing, 6 extracting, 7 queued, 8 pending */
    public int status;
    /** 100 normal, 300 retry */
    public int secondaryStatus = 100;
    public int minSdkVersion;
    public String category;
    /**
     * Chooses the flow at completion: only type 1 goes through DataPackageExtractor before the
     * install check.
     */
    public int downloadType;
    /**
     * Folder a data package is unpacked into; DataPackageExtractor rejects entries that would
     * resolve outside it.
     */
    public String extractPath;
    /**
     * Stored under pref_extracted_data_package_<pkgName> once the package has been unpacked.
     */
    public int pkgId;

    /**
     * Used by CREATOR, which then sets every field from the parcel, so the secondaryStatus default
     * of 100 only lasts for records filled in by hand.
     */
    public DownloadRecord() {
    }

    /**
     * Sets every field except id.
     */
    public DownloadRecord(int gameId, String pkgName, String gameName, String versionName, int versionCode, String downloadUrl,
            String targetPath, String iconUrl, String iconPath, String extraData, long downloadedBytes, long totalBytes, int status,
            int secondaryStatus, int minSdkVersion, String category, int downloadType, String extractPath, int pkgId) {
        this.gameId = gameId;
        this.pkgName = pkgName;
        this.gameName = gameName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.downloadUrl = downloadUrl;
        this.targetPath = targetPath;
        this.iconUrl = iconUrl;
        this.iconPath = iconPath;
        this.extraData = extraData;
        this.downloadedBytes = downloadedBytes;
        this.totalBytes = totalBytes;
        this.status = status;
        this.secondaryStatus = secondaryStatus;
        this.minSdkVersion = minSdkVersion;
        this.category = category;
        this.downloadType = downloadType;
        this.extractPath = extractPath;
        this.pkgId = pkgId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format that createFromParcel reads back; id goes first although
        // no constructor takes it.
        dest.writeInt(id);
        dest.writeInt(gameId);
        dest.writeString(pkgName);
        dest.writeString(gameName);
        dest.writeString(versionName);
        dest.writeInt(versionCode);
        dest.writeString(downloadUrl);
        dest.writeString(targetPath);
        dest.writeString(iconUrl);
        dest.writeString(iconPath);
        dest.writeString(extraData);
        dest.writeLong(downloadedBytes);
        dest.writeLong(totalBytes);
        dest.writeInt(status);
        dest.writeInt(secondaryStatus);
        dest.writeInt(minSdkVersion);
        dest.writeString(category);
        dest.writeInt(downloadType);
        dest.writeString(extractPath);
        dest.writeInt(pkgId);
    }

    public static final Parcelable.Creator<DownloadRecord> CREATOR = new Parcelable.Creator<DownloadRecord>() {
        public DownloadRecord createFromParcel(Parcel in) {
            // Each read mirrors the write at the same position in writeToParcel; a String written
            // as null reads back as null.
            DownloadRecord r = new DownloadRecord();
            r.id = in.readInt();
            r.gameId = in.readInt();
            r.pkgName = in.readString();
            r.gameName = in.readString();
            r.versionName = in.readString();
            r.versionCode = in.readInt();
            r.downloadUrl = in.readString();
            r.targetPath = in.readString();
            r.iconUrl = in.readString();
            r.iconPath = in.readString();
            r.extraData = in.readString();
            r.downloadedBytes = in.readLong();
            r.totalBytes = in.readLong();
            r.status = in.readInt();
            r.secondaryStatus = in.readInt();
            r.minSdkVersion = in.readInt();
            r.category = in.readString();
            r.downloadType = in.readInt();
            r.extractPath = in.readString();
            r.pkgId = in.readInt();
            return r;
        }

        // Used for typed-array reads; the entries start as null.
        public DownloadRecord[] newArray(int size) {
            return new DownloadRecord[size];
        }
    };

    @Override
    public String toString() {
        // Keeps to what is needed to follow a download in the log, e.g. status=1/100, 2048/4096.
        return "DownloadRecord [id=" + id + ", gameId=" + gameId + ", pkgName=" + pkgName + ", versionCode=" + versionCode + ", type="
                + downloadType + ", status=" + status + "/" + secondaryStatus + ", " + downloadedBytes + "/" + totalBytes + "]";
    }
}
