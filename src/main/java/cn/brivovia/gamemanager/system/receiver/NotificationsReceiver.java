/*
 * Forwards every broadcast it receives to NotificationsPushService, starting it with an explicit
 * intent that copies the broadcast's action and, when present, its extras.
 */
package cn.brivovia.gamemanager.system.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.brivovia.gamemanager.system.service.NotificationsPushService;

/**
 * Receives the notice service's alarms (push, showNotification, checkNetGameGiftTime,
 * showNetGameNotification) and the package events it registers for, and hands each one to the
 * service as a command with the same action and extras.
 */
public class NotificationsReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent command = new Intent(context, NotificationsPushService.class);
        command.setAction(intent.getAction());
        // A broadcast without extras gives null here; putExtras is skipped then, and the command
        // carries no extras.
        if (intent.getExtras() != null) {
            command.putExtras(intent.getExtras());
        }
        context.startService(command);
    }
}
