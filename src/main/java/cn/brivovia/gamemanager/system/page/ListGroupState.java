package cn.brivovia.gamemanager.system.page;

/**
 * Expand state shared by the upgrade list rows; checked is read only for rows in group 0.
 */
class ListGroupState {
    final UpgradePage owner;

    boolean checked;
    byte type;

    /**
     * checked starts false, so a new row shows its description panel collapsed.
     */
    ListGroupState(UpgradePage owner, byte type) {
        this.owner = owner;
        this.checked = false;
        this.type = type;
    }
}
