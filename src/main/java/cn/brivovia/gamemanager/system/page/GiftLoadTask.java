/*
 * Fetches a page's gift list with getItems and announces MY_GIFT_DATA_LOAD_DONE. It then posts a
 * GiftDisplayTask to the main thread to bind the result and finally calls onDataLoaded. It is
 * started by updateEmptyView when the list is still null.
 */
package cn.brivovia.gamemanager.system.page;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.thread.AppExecutor;

import java.util.List;

class GiftLoadTask implements Runnable {
    final BaseGiftPage page;

    GiftLoadTask(BaseGiftPage page) {
        this.page = page;
    }

    @Override
    public void run() {
        List items = page.getItems();
        page.messageCenter.send(MessageType.MY_GIFT_DATA_LOAD_DONE, null, MessageCenter.MODE_UI);

        AppExecutor.postToMain(new GiftDisplayTask(this, items));
        page.onDataLoaded();
    }
}
