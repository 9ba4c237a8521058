/*
 * One row of the upgrade list: an installed game, its download record, and a display name that the
 * adapter caches on first bind. The constructor does not set groupState.
 */
package cn.brivovia.gamemanager.system.page;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;

public class UpgradeItem {

    final UpgradePage owner;

    public UpgradeItem(UpgradePage owner, InstalledGameInfo gameInfo, DownloadRecord downloadRecord) {
        this.owner = owner;
        this.gameInfo = gameInfo;
        this.downloadRecord = downloadRecord;
    }

    public ListGroupState groupState;
    public InstalledGameInfo gameInfo;
    public DownloadRecord downloadRecord;
    public CharSequence displayName;
}
