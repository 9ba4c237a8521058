package cn.brivovia.gamemanager.system.page;

/**
 * Expand state shared by the upgrade list rows; expanded is read only for rows in group 0.
 */
class ListGroupState {
    final UpgradePage owner;

    boolean expanded;
    byte type;

    /**
     * expanded starts false, so a new row shows its description panel collapsed.
     */
    ListGroupState(UpgradePage owner, byte type) {
        this.owner = owner;
        this.expanded = false;
        this.type = type;
    }
}
