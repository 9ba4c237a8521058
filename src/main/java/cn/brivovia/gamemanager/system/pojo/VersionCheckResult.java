package cn.brivovia.gamemanager.system.pojo;

/**
 * Decides whether a game suits the device's Android version, using an AppVersionConfig, and
 * returns a flag plus a warning message. A null config gives a null result.
 */
public class VersionCheckResult {

    public boolean incompatible = false;
    public String message = null;
    public String hint = "";

    public static VersionCheckResult checkCompatibility(int androidVer, String gameName, AppVersionConfig versionConfig) {
        VersionCheckResult result = null;
        try {
            if (versionConfig != null) {
                result = new VersionCheckResult();
                // The lower bound is checked first, and a bound of 0 or below disables that side.
                // For example, lowVer 14 with androidVer 10, or highVer 19 with androidVer 21, is
                // incompatible. When neither bound fails, incompatible stays false and message
                // stays null. A non-empty game name is wrapped in 《》.
                if (versionConfig.lowVer > 0 && versionConfig.lowVer > androidVer) {
                    result.incompatible = true;
                    result.message = String.format("%s需要安卓%s版本以上才可运行，" + "您的手机系统版本过低可能无法运行，" + "不建议下载。",
                            (gameName != null && !gameName.equals("")) ? String.format("《%s》", gameName) : "",
                            versionConfig.lowVerMsg);
                } else if (versionConfig.highVer > 0 && versionConfig.highVer < androidVer) {
                    result.incompatible = true;
                    result.message = String.format("%s需要安卓%s版本以下才可运行，" + "您的手机系统版本过高可能无法运行，" + "不建议下载。",
                            (gameName != null && !gameName.equals("")) ? String.format("《%s》", gameName) : "",
                            versionConfig.highVerMsg);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
