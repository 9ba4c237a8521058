/*
 * Wraps an installed package's PackageInfo together with game data (game id, package info object,
 * label, size stats, channel) and can travel through a Parcel. InstalledGameInfoCreator rebuilds
 * it in the same field order that writeToParcel writes. Natural ordering is by last update time,
 * newest first.
 */
package cn.brivovia.gamemanager.system.pojo;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

import cn.brivovia.gamemanager.util.AppHelper;

@SuppressLint("NewApi")
public class InstalledGameInfo implements Parcelable, Comparable {

    /**
     * -1 marks an entry with no game id assigned.
     */
    public int gameId = -1;

    public PackageInfo packageInfo;

    public NewGamePkgInfo pkgInfo;

    public String label;
    
    public PackageStats stats;
    
    public String channel;

    @Override
    public int compareTo(Object obj) {
        return compareUpdateTime((InstalledGameInfo) obj);
    }

    public InstalledGameInfo() {
        // for create from parcel
    }

    /**
     * The channel is read from the APK at the package's source directory during construction, so
     * packageInfo and its applicationInfo must be non-null.
     */
    public InstalledGameInfo(PackageInfo packageInfo) {
        this.packageInfo = packageInfo;
        this.channel = AppHelper.readChannelFromApk(new File(packageInfo.applicationInfo.sourceDir));
    }

    /**
     * 根据更新时间进行比较
     */
    public int compareUpdateTime(InstalledGameInfo other) {
        // Later update time sorts first. With times 200 and 100, the 200 item compares as -1 and
        // comes before the 100 item. Equal times compare as 0.
        int result = -1;
        // lastUpdateTime exists only from API 9. Older systems compare APK file modification times
        // instead, and a missing file reports 0, so it sorts last.
        if (android.os.Build.VERSION.SDK_INT >= 9) {
            result = Long.compare(other.packageInfo.lastUpdateTime, packageInfo.lastUpdateTime);
        } else {
            File source = new File(packageInfo.applicationInfo.sourceDir);
            File sourceOther = new File(other.packageInfo.applicationInfo.sourceDir);
            result = Long.compare(sourceOther.lastModified(), source.lastModified());
        }
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order must match readInstalledGameInfo exactly; changing one side alone misaligns every
     * later field.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.packageInfo, flags);
        dest.writeParcelable(this.pkgInfo, flags);
        dest.writeInt(this.gameId);
        dest.writeString(this.label);
        dest.writeParcelable(this.stats, flags);
        dest.writeString(this.channel);
    }

    /**
     * A special Parcelable.Creator for copying an InstalledGameInfo from a
     * Parcel.
     */
    public static final Parcelable.Creator<InstalledGameInfo> CREATOR = new InstalledGameInfoCreator();
}
