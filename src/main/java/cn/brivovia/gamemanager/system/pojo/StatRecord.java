/*
 * Holds one stored stats batch; the constructor keeps the given data array itself rather than a
 * copy, so later changes to that array show here.
 */
package cn.brivovia.gamemanager.system.pojo;

/**
 * One batch of encoded stat counters waiting in the stats database for upload.
 */
public class StatRecord {

    public int id;
    public byte[] data;
    public int type;
    public long time;
    public int status;
    public String extra;

    public StatRecord(int id, byte[] data, int type, long time, int status, String extra) {
        this.id = id;
        this.data = data;
        this.type = type;
        this.time = time;
        this.status = status;
        this.extra = extra;
    }
}
