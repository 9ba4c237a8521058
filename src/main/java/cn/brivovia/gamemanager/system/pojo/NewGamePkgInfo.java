/*
 * Describes an available newer package for an installed game and can cross processes as a
 * Parcelable, with the reading side delegated to NewGamePkgInfoCreator.
 */
package cn.brivovia.gamemanager.system.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * The newer package the server offers for an installed game. Only the fields NewGamePkgInfoCreator
 * reads cross a process.
 */
public class NewGamePkgInfo implements Parcelable {

    public String packageName;
    public String appName;
    public String versionName;
    public long lastUpdateTime;
    public int versionCode;
    /**
     * A JSONObject here, but flattened to its string form in the parcel, or null when absent.
     */
    public JSONObject pkgJson;
    public long fileSize;
    public String updateDesc;
    public int gameId;
    public long totalSize;

    public NewGamePkgInfo() {
    }

    /**
     * Leaves appName, lastUpdateTime and versionCode unset, so they stay null or 0 unless set
     * afterwards.
     */
    public NewGamePkgInfo(String packageName, String versionName, String updateDesc, long fileSize, int gameId, JSONObject pkgJson,
            long totalSize) {
        this.packageName = packageName;
        this.versionName = versionName;
        this.updateDesc = updateDesc;
        this.fileSize = fileSize;
        this.gameId = gameId;
        this.pkgJson = pkgJson;
        this.totalSize = totalSize;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes six values in this order, which the creator has to read back in the same order;
        // fileSize, updateDesc, gameId and totalSize are not written.
        dest.writeString(packageName);
        dest.writeString(appName);
        dest.writeString(versionName);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(versionCode);
        dest.writeString(pkgJson == null ? null : pkgJson.toString());
    }

    public static final Parcelable.Creator<NewGamePkgInfo> CREATOR = new NewGamePkgInfoCreator();
}
