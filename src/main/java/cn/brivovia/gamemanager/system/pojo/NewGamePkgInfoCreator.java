package cn.brivovia.gamemanager.system.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates NewGamePkgInfo instances from parcels.
 */
final class NewGamePkgInfoCreator implements Parcelable.Creator<NewGamePkgInfo> {

    public NewGamePkgInfo createFromParcel(Parcel source) {
        return readNewGamePkgInfo(source);
    }

    public NewGamePkgInfo[] newArray(int size) {
        return createNewGamePkgInfoArray(size);
    }

    /**
     * Construct the package information from a parcel.
     * 
     * @param in
     *            the source parcel
     * @return a new NewGamePkgInfo instance
     */
    public NewGamePkgInfo readNewGamePkgInfo(Parcel in) {
        // Fields are read in a fixed order, and the writing side must use the same order or every
        // later value shifts.
        NewGamePkgInfo info = new NewGamePkgInfo();
        info.packageName = in.readString();
        info.appName = in.readString();
        info.versionName = in.readString();
        info.lastUpdateTime = in.readLong();
        info.versionCode = in.readInt();
        try {
            // Invalid or null JSON leaves pkgJson at its default. The string has already been consumed,
            // so the parcel position stays in step.
            info.pkgJson = new JSONObject(in.readString());
        } catch (Exception e) {
            // the string is null or not valid JSON; leave the config unset
        }

        return info;
    }

    public NewGamePkgInfo[] createNewGamePkgInfoArray(int size) {
        return new NewGamePkgInfo[size];
    }
}
