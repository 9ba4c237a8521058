package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.widget.BaseAdapter;

import cn.brivovia.gamemanager.system.monitor.GameRecordManager;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;

import java.util.List;

/**
 * The registered gifts still waiting (GiftTable pickup_type 0), one list of MyGiftPage.
 */
class PendingGiftListPage extends BaseGiftPage {
    /** No initializer: BaseGiftPage's constructor may start the load before this class's fields are set. */
    private List<MyGiftInfo> items;
    private BaseAdapter adapter;

    PendingGiftListPage(Context context) {
        super(context);
    }

    @Override
    protected List getItems() {
        items = hostContext.getDataManager().getMyGiftTable().getPendingGifts();
        return items;
    }

    @Override
    protected void deleteItem(MyGiftInfo item) {
        GameRecordManager.getInstance().removeGameInfo(item.giftId);
        items.remove(item);
    }

    @Override
    protected List getItemList() {
        return items;
    }

    @Override
    protected void onDataLoaded() {
    }

    @Override
    protected synchronized BaseAdapter getAdapter() {
        if (adapter == null) {
            adapter = new GiftListAdapter(this);
        }
        return adapter;
    }
}
