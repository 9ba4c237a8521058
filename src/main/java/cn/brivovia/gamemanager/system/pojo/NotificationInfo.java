/*
 * Holds one alarm row as public fields; with no constructor, each field is set after creation.
 */
package cn.brivovia.gamemanager.system.pojo;

/**
 * A row of net_game_notification: an alarm for a followed game's gift or start time.
 */
public class NotificationInfo {

    public int id;
    public int gameId;
    public long targetId;
    public int alarmType;
    public String title;
    public String content;
    public long giftTime;
    public String url;
    public int status;
    public long validStart;
    public long validEnd;
    public String showStart;
    public String showEnd;

    @Override
    public String toString() {
        // Logs identity, alarm type, title, giftTime and status; content, url and the valid and
        // show windows are left out.
        return "NotificationInfo [id=" + id + ", gameId=" + gameId + ", targetId=" + targetId + ", alarmType=" + alarmType + ", title="
                + title + ", giftTime=" + giftTime + ", status=" + status + "]";
    }
}
