package cn.brivovia.gamemanager.system.service;

/**
 * One installed package sent to GameQueryService: package name, version code, game id and the
 * channel read from its APK.
 */
public class PackageQueryItem {
    private String pkgName;
    private int versionCode;
    private int gameId;
    private String channel;

    public String getPkgName() {
        return pkgName;
    }

    public void setPkgName(String pkgName) {
        this.pkgName = pkgName;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }
}
