/*
 * Holds one favourites row as public fields that callers read and write directly; nothing is
 * checked, so any value, null included, is kept as given.
 */
package cn.brivovia.gamemanager.system.pojo;

/**
 * A favourite game, as kept in the favorites table.
 */
public class CacheEntry {

    public int gameId;
    public String gameName;
    public String versionName;
    public int versionCode;
    public String source;
    public String downloadUrl;
    public String iconUrl;
    public String localIconPath;
    public long fileSize;
    public int state;
    public String category;

    /**
     * Copies each argument straight into its field; several neighbouring parameters are Strings
     * (gameName, versionName, then source to localIconPath), so swapped arguments still compile.
     */
    public CacheEntry(int gameId, String gameName, String versionName, int versionCode, String source, String downloadUrl,
            String iconUrl, String localIconPath, long fileSize, int state, String category) {
        this.gameId = gameId;
        this.gameName = gameName;
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.source = source;
        this.downloadUrl = downloadUrl;
        this.iconUrl = iconUrl;
        this.localIconPath = localIconPath;
        this.fileSize = fileSize;
        this.state = state;
        this.category = category;
    }
}
