/*
 * Runnable that packs the record and the queue flag into a Bundle and sends it through the
 * application's MessageSender.
 */
package cn.brivovia.gamemanager.common.download;

import android.os.Bundle;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageSender;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;

/**
 * Hands an existing record to the download service as a new task (command 20001).
 */
class PostDownloadTask implements Runnable {

    final DownloadRecord record;
    final boolean addQueue;

    PostDownloadTask(DownloadRecord record, boolean addQueue) {
        this.record = record;
        this.addQueue = addQueue;
    }

    @Override
    public void run() {
        Bundle bundle = new Bundle();
        // The record goes under KEY_PARCELABLE, the key the Parcelable overload of send also uses,
        // with "add_queue" beside it, so the Bundle overload is called.
        bundle.putParcelable(MessageSender.KEY_PARCELABLE, record);
        bundle.putBoolean("add_queue", addQueue);
        BrivoViaClientApplication.getInstance().getMessageSender().send(20001, bundle);
    }
}
