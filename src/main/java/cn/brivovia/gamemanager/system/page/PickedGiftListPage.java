/*
 * Supplies BaseGiftPage with the picked gifts. getItems fetches them from the data manager's gift
 * table and keeps them in items, which getItemList, deleteItem and the shared GiftListAdapter then
 * all work from.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.brivovia.gamemanager.system.monitor.GameRecordManager;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;

import java.util.List;

/**
 * The picked gifts (GiftTable pickup_type 1) with their codes, one list of MyGiftPage; the
 * pending list (PendingGiftListPage) differs only in its rows.
 */
class PickedGiftListPage extends BaseGiftPage {
    /** No initializer: BaseGiftPage's constructor may start the load before this class's fields are set. */
    List<MyGiftInfo> items;
    private BaseAdapter adapter;

    PickedGiftListPage(Context context) {
        super(context);
    }

    @Override
    protected List getItems() {
        // Assigns items as well as returning it, so getItemList and deleteItem always act on the
        // most recently loaded list.
        items = hostContext.getDataManager().getMyGiftTable().getPickedGifts();
        return items;
    }

    @Override
    protected void deleteItem(MyGiftInfo item) {
        GameRecordManager.getInstance().removePickedGift(item.giftId);
        items.remove(item);
    }

    @Override
    protected List getItemList() {
        return items;
    }

    /**
     * Nothing more is needed after a load, since getItems has already set items.
     */
    @Override
    protected void onDataLoaded() {
    }

    @Override
    protected synchronized BaseAdapter getAdapter() {
        // Built once on first use and then reused. It is synchronized so that two concurrent first
        // calls cannot create two adapters.
        if (adapter == null) {
            adapter = new GiftListAdapter(this);
        }
        return adapter;
    }
}
