package cn.brivovia.gamemanager.system.page;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;

/**
 * One row of the upgrade list. displayName stays null until a bind caches the installed label.
 */
public class UpgradeItem {

    final UpgradePage owner;

    /**
     * ownner is stored as owner; the page is needed by every row.
     */
    public UpgradeItem(UpgradePage ownner, InstalledGameInfo gameInfo, DownloadRecord downloadRecord) {
        this.owner = ownner;
        this.downloadRecord = null;
        this.gameInfo = gameInfo;
        this.downloadRecord = downloadRecord;
    }

    public ListGroupState groupState;
    public InstalledGameInfo gameInfo;
    public DownloadRecord downloadRecord;
    public CharSequence displayName;
}
