/*
 * Turns network-change messages into NetworkType values for the download service.
 */
package cn.brivovia.gamemanager.system.service;

import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageListener;

/**
 * Network changes of the download process (ConnectivityReceiver posts the type's ordinal).
 */
class NetworkStateListener implements MessageListener {

    final DownloadService service;

    NetworkStateListener(DownloadService service) {
        this.service = service;
    }

    @Override
    public void onMessage(Message msg) {
        // Only Integer payloads are handled. The sender and the NetworkType enum must agree on
        // order, and an ordinal outside the enum throws ArrayIndexOutOfBoundsException.
        if (msg.data instanceof Integer) {
            service.onNetworkChanged(NetworkType.values()[(Integer) msg.data]);
        }
    }
}
