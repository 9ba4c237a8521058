/*
 * Carries two untyped values from a message's sender to its receiver, which casts first and second
 * to the types its message type implies.
 */
package cn.brivovia.gamemanager.common.message;

/**
 * A pair handed with a message: for SWITCH_PAGE the PageId to show and its argument (url, flag,
 * params); for CHANGED_SLIDING_MENU_CAN_PAUSE two flags.
 */
public class PageMessage {
    public Object first;
    public Object second;

    public PageMessage(Object first, Object second) {
        this.first = first;
        this.second = second;
    }
}
