/*
 * Mutable holder for a game app's display and package data: title, version, package name, icon,
 * size, count, enabled flag, tips and hint texts, url and source path. Every field is public, so
 * the accessors and direct field access read and write the same values. Only tips and hint have
 * non-default initial values.
 */
package cn.brivovia.gamemanager.system.pojo;

import android.graphics.drawable.Drawable;

public class GameAppInfo {

    public String title;
    public String versionName;
    public int versionCode;
    public String packageName;
    public Drawable icon;
    
    public long size;

    public int count;

    public boolean enabled;

    /**
     * Starts as an empty string so readers get "" rather than null. Neither tips nor hint has a
     * setter, so they change only through direct field writes.
     */
    public String tips = "";

    public String hint = "";

    public String url;

    public String sourcePath;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getTips() {
        return tips;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setSourcePath(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

}
