/*
 * On each connectivity broadcast it reads the current network type, stores it on the application
 * the registrar holds, and forwards it three ways: as an ordinal to the back-process messenger, as
 * an ordinal posted to the message center, and as a JSON settings message carrying the type's text
 * description.
 */
package cn.brivovia.gamemanager.system.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.base.net.NetworkUtils;
import cn.brivovia.gamemanager.common.message.BackProcMessenger;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络连接变化
 */
class ConnectivityReceiver extends BroadcastReceiver {

    final ReceiverRegistrar owner;

    ConnectivityReceiver(ReceiverRegistrar owner) {
        this.owner = owner;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        NetworkType networkType = NetworkUtils.getNetworkType(context);
        // Stored before any message is sent, so anything reading the application's network type
        // after a message sees the new value.
        owner.app.setNetworkType(networkType);

        // 本地转发给应用层
        BackProcMessenger.send(MessageType.NETWORK_STATE_CHANGED.ordinal(),
                networkType.ordinal());

        //同时转发给MessageBus
        owner.app.getMessageCenter().send(MessageType.NETWORK_STATE_CHANGED, networkType.ordinal(), MessageCenter.MODE_POST);

        // A JSON failure only drops the settings message; the two ordinal messages above have
        // already gone out.
        try {
            JSONObject data = new JSONObject();
            data.put("network_type", networkType.getDescription()); //获取文字描述
            BackProcMessenger.send(MessageType.SETTINGS_CHANGED.ordinal(), data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
