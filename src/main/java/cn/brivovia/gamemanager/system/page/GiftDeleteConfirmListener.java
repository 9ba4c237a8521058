/*
 * Callback for the gift delete confirmation dialog. Confirming deletes the page's checked items
 * and then broadcasts MY_GIFT_EDIT_DONE so edit mode ends. Cancelling leaves everything as it is.
 */
package cn.brivovia.gamemanager.system.page;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

class GiftDeleteConfirmListener implements ConfirmCallback {
    final BaseGiftPage page;

    GiftDeleteConfirmListener(BaseGiftPage page) {
        this.page = page;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        page.deleteSelected();
        page.messageCenter.send(MessageType.MY_GIFT_EDIT_DONE, null, MessageCenter.MODE_UI);
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {

    }
}
