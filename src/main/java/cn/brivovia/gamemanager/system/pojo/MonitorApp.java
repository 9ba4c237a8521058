/*
 * Holds one package's WiFi and mobile traffic for a time window, copied as given with no check
 * that startTime precedes endTime.
 */
package cn.brivovia.gamemanager.system.pojo;

/**
 * Traffic counted for one package between startTime and endTime.
 */
public class MonitorApp {

    public String packageName;
    public long wifi;
    public long gprs;
    public long startTime;
    public long endTime;

    public MonitorApp(String packageName, long wifi, long gprs, long startTime, long endTime) {
        this.packageName = packageName;
        this.wifi = wifi;
        this.gprs = gprs;
        this.startTime = startTime;
        this.endTime = endTime;
    }
}
