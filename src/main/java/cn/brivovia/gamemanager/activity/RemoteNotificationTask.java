/*
 * Sends a SWITCH_PAGE message for the remote page with the notification's URL in UI mode. Unlike
 * LocalNotificationTask, it writes no preferences first.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.page.PageId;

/**
 * A notification whose target is a web address: the address opens in the remote page.
 */
class RemoteNotificationTask implements Runnable {
    final MainActivity activity;
    final String url;

    RemoteNotificationTask(MainActivity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override
    public void run() {
        activity.messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_REMOTE, url), MessageCenter.MODE_UI);
    }
}
