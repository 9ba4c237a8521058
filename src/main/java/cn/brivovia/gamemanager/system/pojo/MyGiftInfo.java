/*
 * Records a gift pack the user holds: ids, owning game and package, display texts, icon, validity
 * window and expired flag, plus a list of pickup items derived from the gift code. Only the full
 * constructor builds pickupItems. The no-arg constructor leaves the list null and expiredFlag at
 * 1. toString prints every scalar field for logging.
 */
package cn.brivovia.gamemanager.system.pojo;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class MyGiftInfo {

    /** 数据库id **/
    public int recordId;

    /** 礼包id **/
    public long giftId;

    /** 对应游戏的gameId **/
    public int gameId;

    /** 对应游戏package名 **/
    public String packageName;

    /** 兑换码对应的json串 **/
    public String giftCode;

    /** 领取类型 **/
    public int pickupType;

    /** 1:需要导流 **/
    public int isTransfer;

    /** 是否多礼包 **/
    public int isMulti;

    /** 礼包名称 **/
    public String title;

    /** 礼包简介 **/
    public String summary;
    /** 图标url **/
    public String iconUrl;
    /** 图标本地路径 **/
    public String iconDestPath;
    /** 是否已过期,默认为过期 **/
    public int expiredFlag = 1;
    /** 生效开始时间 **/
    public long validTimeBegin;
    /** 生效结束时间 **/
    public long validTimeEnd;

    /** 礼包领取项 **/
    public List<PickupItem> pickupItems;

    public MyGiftInfo() {

    }

    /**
     * pickupItems is derived once from the isTransfer and giftCode arguments, so later writes to
     * those public fields do not rebuild the list.
     */
    public MyGiftInfo(int recordId, long giftId, int gameId, String packageName, String giftCode, int pickupType,
            int isTransfer, int isMulti, String title, String summary, String iconUrl, String iconDestPath,
            int expiredFlag, long validTimeBegin, long validTimeEnd) {
        super();
        this.recordId = recordId;
        this.giftId = giftId;
        this.gameId = gameId;
        this.packageName = packageName;
        this.giftCode = giftCode;
        this.pickupType = pickupType;
        this.isTransfer = isTransfer;
        this.isMulti = isMulti;
        this.title = title;
        this.summary = summary;
        this.iconUrl = iconUrl;
        this.iconDestPath = iconDestPath;
        this.expiredFlag = expiredFlag;
        this.validTimeBegin = validTimeBegin;
        this.validTimeEnd = validTimeEnd;
        this.pickupItems = buildPickupItems(isTransfer, giftCode);
    }

    @Override
    public String toString() {

        return "MyGiftInfo [_id=" + recordId + ", giftId=" + giftId + ", gameId=" + gameId + ", packageName="
                + packageName + ", giftCode=" + giftCode + ", pickupType=" + pickupType + ", isTransfer=" + isTransfer
                + ", isMulti=" + isMulti + ", title=" + title + ", summary=" + summary + ", iconUrl=" + iconUrl
                + ", iconDestPath=" + iconDestPath + ", expirecd=" + expiredFlag + ", validTimeBegin="
                + validTimeBegin + ", validTimeEnd=" + validTimeEnd + "]";
    }

    /**
     * A transfer gift (isTransfer 1) gets one placeholder item with an empty rule and code.
     * Otherwise giftCode must be a JSON object whose "property" is split on commas and "code" on
     * tab characters, and the parts are paired by index. For example, "a,b" with "x<tab>y" gives
     * items (a,x) and (b,y). An empty code, bad JSON, a missing key or unequal part counts yields
     * an empty list. Trailing empty parts are dropped by split before the counts are compared.
     */
    private static List<PickupItem> buildPickupItems(int isTransfer, String giftCode) {
        List<PickupItem> result = new ArrayList<PickupItem>(0);
        if (isTransfer == 1) {
            PickupItem pickupItem = new PickupItem("", "");
            result.add(pickupItem);
        } else {
            if (!TextUtils.isEmpty(giftCode)) {
                try {
                    JSONObject jsonObject = new JSONObject(giftCode);
                    String rule = jsonObject.getString("property");
                    String code = jsonObject.getString("code");
                    String[] ruleArray = rule.split("\\,");
                    String[] codeArray = code.split("\\\t");
                    if (ruleArray != null && codeArray != null && ruleArray.length == codeArray.length) {
                        for(int i = 0,size = ruleArray.length; i < size; i++){
                            result.add(new PickupItem(ruleArray[i], codeArray[i]));
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

}
