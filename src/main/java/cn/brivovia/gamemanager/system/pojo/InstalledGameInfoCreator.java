/*
 * Rebuilds an InstalledGameInfo from a Parcel and allocates arrays of it, reading fields in the
 * same order writeToParcel writes them.
 */
package cn.brivovia.gamemanager.system.pojo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Parcel;
import android.os.Parcelable;

final class InstalledGameInfoCreator implements Parcelable.Creator<InstalledGameInfo> {
    public InstalledGameInfo createFromParcel(Parcel source) {
        return readInstalledGameInfo(source);
    }

    public InstalledGameInfo[] newArray(int size) {
        return createInstalledGameInfoArray(size);
    }

    public InstalledGameInfo readInstalledGameInfo(Parcel parcel) {
        InstalledGameInfo info = new InstalledGameInfo();
        // This class loader is handed to each readParcelable so the nested objects, including
        // NewGamePkgInfo, can be instantiated.
        ClassLoader classLoader = InstalledGameInfo.class.getClassLoader();
        info.packageInfo = (PackageInfo) parcel.readParcelable(classLoader);
        info.pkgInfo = (NewGamePkgInfo) parcel.readParcelable(classLoader);
        info.gameId = parcel.readInt();
        info.label = parcel.readString();
        info.stats = (PackageStats) parcel.readParcelable(classLoader);
        info.channel = parcel.readString();
        return info;
    }

    public InstalledGameInfo[] createInstalledGameInfoArray(int size) {
        return new InstalledGameInfo[size];
    }
}
