/*
 * Holds one server notice as public fields, with the valid window as long values and the show
 * window as strings.
 */
package cn.brivovia.gamemanager.system.pojo;

/**
 * A push notice from the server's notice list. status: 0 scheduled, 1 shown, 2 expired.
 */
public class GameInfo {

    public int msgId;
    public int type;
    public String title;
    public String summary;
    public long displayTime;
    public String targetLocation;
    public int status;
    public long validStartTime;
    public long validEndTime;
    public String showStartTime;
    public String showEndTime;

    /**
     * Copies each argument into its field; title, summary, targetLocation and the two show times
     * are all Strings, and the times are several longs, so swapped arguments still compile.
     */
    public GameInfo(int msgId, int type, String title, String summary, long displayTime, String targetLocation, int status,
            long validStartTime, long validEndTime, String showStartTime, String showEndTime) {
        this.msgId = msgId;
        this.type = type;
        this.title = title;
        this.summary = summary;
        this.displayTime = displayTime;
        this.targetLocation = targetLocation;
        this.status = status;
        this.validStartTime = validStartTime;
        this.validEndTime = validEndTime;
        this.showStartTime = showStartTime;
        this.showEndTime = showEndTime;
    }
}
