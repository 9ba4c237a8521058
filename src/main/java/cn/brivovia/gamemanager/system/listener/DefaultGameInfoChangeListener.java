/*
 * Turns any change of stored game info into a MY_GIFT_DATA_CHANGE message with no payload, posted
 * through the application's message center in UI mode.
 */
package cn.brivovia.gamemanager.system.listener;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;

/** Tells the gift pages (MY_GIFT_DATA_CHANGE) to reload. */
public class DefaultGameInfoChangeListener implements GameInfoChangeListener {

    public void onGameInfoChanged() {
        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.MY_GIFT_DATA_CHANGE, null, MessageCenter.MODE_UI);
    }
}
