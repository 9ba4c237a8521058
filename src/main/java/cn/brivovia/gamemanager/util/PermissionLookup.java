/*
 * Maps a numeric permission id from a game's detail data to a pair of the Android permission name
 * and the text shown to the user. lookup reads the row at that index and returns null for ids
 * outside the table.
 */
package cn.brivovia.gamemanager.util;

import cn.brivovia.gamemanager.api.bridge.KeyValuePair;

/**
 * The permission ids a game's detail data lists, with the Android permission each stands for and
 * the text shown to the user. An id is the index in this table.
 */
public class PermissionLookup {

    /**
     * Row order is the id mapping: each row's index is its id, so inserting or reordering rows
     * changes what ids already sent by the server mean. Column 0 is the permission name and column
     * 1 is the user-facing text.
     */
    private static final String[][] PERMISSIONS = {
            {"android.permission.INTERNET", "访问网络"},
            {"android.permission.ACCESS_NETWORK_STATE", "查看网络状态"},
            {"android.permission.ACCESS_WIFI_STATE", "查看WLAN状态"},
            {"android.permission.CHANGE_WIFI_STATE", "更改WLAN状态"},
            {"android.permission.READ_PHONE_STATE", "读取手机状态和身份"},
            {"android.permission.WRITE_EXTERNAL_STORAGE", "修改或删除SD卡中的内容"},
            {"android.permission.READ_EXTERNAL_STORAGE", "读取SD卡中的内容"},
            {"android.permission.ACCESS_FINE_LOCATION", "精确位置(GPS)"},
            {"android.permission.ACCESS_COARSE_LOCATION", "大致位置(网络)"},
            {"android.permission.CAMERA", "拍摄照片和视频"},
            {"android.permission.RECORD_AUDIO", "录音"},
            {"android.permission.READ_CONTACTS", "读取联系人"},
            {"android.permission.WRITE_CONTACTS", "修改联系人"},
            {"android.permission.SEND_SMS", "发送短信(可能产生费用)"},
            {"android.permission.READ_SMS", "读取短信"},
            {"android.permission.RECEIVE_SMS", "接收短信"},
            {"android.permission.CALL_PHONE", "直接拨打电话(可能产生费用)"},
            {"android.permission.VIBRATE", "控制振动"},
            {"android.permission.WAKE_LOCK", "防止手机休眠"},
            {"android.permission.GET_TASKS", "检索正在运行的应用"},
            {"android.permission.RECEIVE_BOOT_COMPLETED", "开机启动"},
            {"android.permission.SYSTEM_ALERT_WINDOW", "显示系统级悬浮窗"},
            {"android.permission.MOUNT_UNMOUNT_FILESYSTEMS", "装载和卸载文件系统"},
            {"android.permission.GET_ACCOUNTS", "查找设备上的帐户"},
            {"com.android.vending.BILLING", "应用内付费"},
    };

    /** null for an unknown id. */
    public static KeyValuePair lookup(int id) {
        // The table has 25 rows, so valid ids are 0 to 24: 0 gives INTERNET, 24 gives the billing
        // permission, and -1 or 25 give null.
        if (id < 0 || id >= PERMISSIONS.length) {
            return null;
        }
        // A new pair is built on every call, so a caller may change it without touching the table.
        KeyValuePair pair = new KeyValuePair();
        pair.key = PERMISSIONS[id][0];
        pair.value = PERMISSIONS[id][1];
        return pair;
    }
}
