/*
 * Untyped triple: receivers cast each field by message type, in the order listed; the no-argument
 * constructor leaves all three null.
 */
package cn.brivovia.gamemanager.common.message;

/**
 * Three values handed with a message: SWITCH_INDEX (page id, tab name, tab index) and
 * SHOW_VERSION_INFO_MESSAGE_BOX (warning, confirm callback, game id).
 */
public class IndexSwitchMessage {
    public Object first;
    public Object second;
    public Object third;

    public IndexSwitchMessage() {
    }

    public IndexSwitchMessage(Object first, Object second, Object third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
