/*
 * Holds optional Android version bounds (lower, upper, target) and their display texts, read from
 * a JSON object and consumed by VersionCheckResult.checkCompatibility. Each value is a
 * "number|message" string, and -1 or null means the bound is unset.
 */
package cn.brivovia.gamemanager.system.pojo;

import org.json.JSONObject;

public class AppVersionConfig {

    public int lowVer = -1;
    public String lowVerMsg = null;
    public int highVer = -1;
    public String highVerMsg = null;
    public int targetVer = -1;
    public String targetVerMsg = null;

    /**
     * A missing key gives optString's empty string, which splits into one element, so that bound
     * stays -1. For example, "lowVer":"14|4.0" sets lowVer 14 and lowVerMsg "4.0". Parts after the
     * second are ignored. A non-numeric first part throws, and the catch returns null instead of a
     * partly filled object.
     */
    public static AppVersionConfig parse(JSONObject jsonObject) {
        AppVersionConfig result = null;
        try {
            result = new AppVersionConfig();
            String lowStr = jsonObject.optString("lowVer");
            String highStr = jsonObject.optString("highVer");
            String targetStr = jsonObject.optString("targetVer");
            if (lowStr != null) {
                String[] values = lowStr.split("\\|");
                if (values != null && values.length >= 2) {
                    result.lowVer = Integer.parseInt(values[0]);
                    result.lowVerMsg = values[1];
                }
            }
            if (highStr != null) {
                String[] values = highStr.split("\\|");
                if (values != null && values.length >= 2) {
                    result.highVer = Integer.parseInt(values[0]);
                    result.highVerMsg = values[1];
                }
            }
            if (targetStr != null) {
                String[] values = targetStr.split("\\|");
                if (values != null && values.length >= 2) {
                    result.targetVer = Integer.parseInt(values[0]);
                    result.targetVerMsg = values[1];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        }
        return result;
    }
}
