/*
 * Plain holder filled field by field after the empty constructor, so any field left unset keeps 0
 * or null.
 */
package cn.brivovia.gamemanager.system.pojo;

/**
 * A booked gift (预约) with the time its reminder is due.
 */
public class GameRecord {

    public long sceneId;
    public int gameId;
    public String name;
    public String body;
    public String icon;
    public String extra;
    public int subscribeValid;
    public String iconPath;
    public long notifyTime;
    public int type;

    public GameRecord() {
    }
}
