/*
 * Reuses PickedGiftListPage's adapter and its item handling. It overrides only where the gifts
 * come from and which GameRecordManager call forgets a deleted gift.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;

import cn.brivovia.gamemanager.system.monitor.GameRecordManager;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;

import java.util.List;

/**
 * The registered gifts still waiting (GiftTable pickup_type 0), one list of MyGiftPage.
 */
class PendingGiftListPage extends PickedGiftListPage {

    PendingGiftListPage(Context context) {
        super(context);
    }

    @Override
    protected List getItems() {
        // Stores the pending gifts in the inherited items field, so getItemList and the shared
        // adapter show this list and not the picked one.
        items = hostContext.getDataManager().getMyGiftTable().getPendingGifts();
        return items;
    }

    @Override
    protected void deleteItem(MyGiftInfo item) {
        // Uses removeGift rather than the picked list's removePickedGift. The row is then also
        // dropped from items, so getItemList stops returning it.
        GameRecordManager.getInstance().removeGift(item.giftId);
        items.remove(item);
    }
}
