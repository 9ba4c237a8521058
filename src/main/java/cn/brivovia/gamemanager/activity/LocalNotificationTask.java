/*
 * Turns a notification into a page switch. The URL picks detail or special, four preference keys
 * record the notification, and a SWITCH_PAGE message carries the page id and the URL.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.page.PageId;

/**
 * A notification whose target is a local template: a game detail opens the detail page, any
 * other template the special page. The preferences tell the page it came from a notification
 * (for its stats); the page reads them when it is built.
 */
class LocalNotificationTask implements Runnable {
    final MainActivity activity;
    final int notifyId;
    final String url;
    final int alarmType;

    LocalNotificationTask(MainActivity activity, int notifyId, String url, int alarmType) {
        this.activity = activity;
        this.notifyId = notifyId;
        this.url = url;
        this.alarmType = alarmType;
    }

    @Override
    public void run() {
        // Either substring makes a detail page, e.g. a URL ending /game/detail.html?id=7 gives
        // detail true and special false; any other URL gives the reverse.
        boolean detail = url.contains("game_detail") || url.contains("/game/detail.html");
        // Written with commit() before the message is sent, so the page reads the new values when
        // it is built; the two booleans are always opposite.
        activity.app.getPreferences().edit()
                .putBoolean("pref_key_from_notifictions_detail", detail)
                .putBoolean("pref_key_from_notifictions_special", !detail)
                .putInt("pref_key_from_notifictions_id", notifyId)
                .putInt("pref_key_from_notifictions_alarm_type_detail", alarmType).commit();
        PageId pageId = detail ? PageId.PAGE_ID_GAME_DETAIL : PageId.PAGE_ID_SPECIAL;
        // A null url throws at the contains check before any preference is written or message
        // sent.
        activity.messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(pageId, url), MessageCenter.MODE_UI);
    }
}
