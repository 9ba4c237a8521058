/*
 * Turns every subscribed storage broadcast into a single EXTERNAL_STORAGE_STATE message carrying a
 * mounted flag.
 */
package cn.brivovia.gamemanager.system.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.MessageType;

/**
 * 存储设备插拔广播监听器
 */
class MediaStateReceiver extends BroadcastReceiver {

    final ReceiverRegistrar owner;

    MediaStateReceiver(ReceiverRegistrar owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Only MEDIA_MOUNTED yields true; every other action the registrar subscribes to, such as
        // UNMOUNTED or REMOVED, sends false.
        boolean mounted = false;
        if (Intent.ACTION_MEDIA_EJECT.equals(action)) {
            // 弹出时视为未挂载
        } else if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            mounted = true;
        }
        BackProcMessenger.send(MessageType.EXTERNAL_STORAGE_STATE.ordinal(), mounted);
    }
}
