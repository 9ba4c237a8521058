/*
 * Turns every added, removed or updated batch of record ids into the same MY_GIFT_DATA_CHANGE
 * message with no payload, sent in UI mode; the ids themselves are ignored.
 */
package cn.brivovia.gamemanager.system.listener;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;

import java.util.List;

/** Tells the gift pages (MY_GIFT_DATA_CHANGE) that the booked gifts changed. */
public class DefaultRecordChangeListener implements RecordChangeListener {

    private void changed() {
        BrivoViaClientApplication.getInstance().getMessageCenter().send(MessageType.MY_GIFT_DATA_CHANGE, null, MessageCenter.MODE_UI);
    }

    public void onRecordsAdded(List<Integer> ids) {
        changed();
    }

    public void onRecordsRemoved(List<Integer> ids) {
        changed();
    }

    public void onRecordsUpdated(List<Integer> ids) {
        changed();
    }
}
