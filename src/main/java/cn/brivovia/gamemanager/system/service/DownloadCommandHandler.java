/*
 * Passes each Messenger message's what and Bundle to DownloadService.handleCommand; peekData gives
 * null for a message without data, and handleCommand replaces that with an empty Bundle.
 */
package cn.brivovia.gamemanager.system.service;

import android.os.Handler;
import android.os.Message;

/**
 * Receives the Messenger commands of MessageSender for the download service.
 */
class DownloadCommandHandler extends Handler {

    final DownloadService service;

    DownloadCommandHandler(DownloadService service) {
        this.service = service;
    }

    @Override
    public void handleMessage(Message msg) {
        service.handleCommand(msg.what, msg.peekData());
    }
}
