/*
 * Pairs a gift rule's text with its code; both are copied as given.
 */
package cn.brivovia.gamemanager.system.pojo;

/**
 * One part of a picked gift: the rule text and its code.
 */
public class PickupItem {

    public String rule;
    public String code;

    public PickupItem(String rule, String code) {
        this.rule = rule;
        this.code = code;
    }
}
