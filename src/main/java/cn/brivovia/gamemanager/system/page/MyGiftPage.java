/*
 * Hosts two gift lists in one frame with a tab each, only one visible at a time. The lists report
 * through the message center: MY_GIFT_EDIT and MY_GIFT_EDIT_DONE switch the editing flag. Every
 * handled message, including data loads and changes, relabels the tabs with their counts and
 * enables or disables them. The editing flag therefore drives both the tab lock and back handling,
 * and onPop and unregistering pass through this page.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gameqq.R;

/**
 * 我的礼包 (PAGE_ID_MY_GIFT): two BaseGiftPage lists, the picked gifts and the registered ones,
 * behind two tabs. While a list is in edit mode (MY_GIFT_EDIT) the tabs are locked, and back
 * leaves edit mode (MY_GIFT_EDIT_DONE) instead of the page.
 */
public class MyGiftPage extends BasePage implements View.OnClickListener, MessageListener {

    final BaseGiftPage[] lists;
    private final RadioButton[] tabs;
    private final int[] tabNames = {R.string.native_gift_picked, R.string.native_gift_pending};
    /**
     * Index into lists and tabs of the visible list. showList is the only place that changes it.
     */
    private int current;
    private boolean editing;

    public MyGiftPage(Context context) {
        super(context, R.layout.more_my_gift_page);
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText(R.string.native_gift_title);
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        // Registered before the lists start loading, so their MY_GIFT_DATA_LOAD_DONE is heard.
        messageCenter.register(MessageType.MY_GIFT_EDIT, this);
        messageCenter.register(MessageType.MY_GIFT_EDIT_DONE, this);
        messageCenter.register(MessageType.MY_GIFT_DATA_LOAD_DONE, this);
        messageCenter.register(MessageType.MY_GIFT_DATA_CHANGE, this);
        lists = new BaseGiftPage[] {new PickedGiftListPage(context), new PendingGiftListPage(context)};
        tabs = new RadioButton[] {(RadioButton) findView(R.id.rbGiftPicked), (RadioButton) findView(R.id.rbGiftPending)};
        FrameLayout content = (FrameLayout) findView(R.id.flGiftContent);
        for (int i = 0; i < lists.length; i++) {
            content.addView(lists[i].getRootView());
            tabs[i].setOnClickListener(this);
        }
        showList(0);
    }

    private void showList(int index) {
        current = index;
        // The radio buttons are checked by hand here, so exactly one tab matches the visible list.
        for (int i = 0; i < lists.length; i++) {
            lists[i].getRootView().setVisibility(i == index ? View.VISIBLE : View.GONE);
            tabs[i].setChecked(i == index);
        }
    }

    private void refreshTabs() {
        for (int i = 0; i < lists.length; i++) {
            java.util.List items = lists[i].getItemList();
            // Before a list has loaded, its items are null and the tab shows only its name. After
            // loading, the tab shows the name with the item count.
            tabs[i].setText(items == null ? context.getString(tabNames[i])
                    : context.getString(R.string.native_gift_tab_count, context.getString(tabNames[i]), items.size()));
            // While editing, only the current tab stays enabled.
            tabs[i].setEnabled(!editing || i == current);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnHeaderBarBack) {
            messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
        } else {
            // While editing, no tab switches the list. A RadioButton checks itself on click, so
            // the final showList(current) re-checks the current tab and unchecks the pressed one.
            for (int i = 0; i < tabs.length; i++) {
                if (v == tabs[i] && !editing) {
                    showList(i);
                }
            }
            showList(current);
        }
    }

    @Override
    public void onMessage(Message msg) {
        switch (msg.type) {
            case MY_GIFT_EDIT:
                editing = true;
                break;
            case MY_GIFT_EDIT_DONE:
                editing = false;
                break;
            default:
                break;
        }
        // The tabs are refreshed for every registered message, not only the edit ones, so the
        // counts follow loads and changes.
        refreshTabs();
    }

    @Override
    public boolean handleBack() {
        if (editing) {
            // The page is registered for MY_GIFT_EDIT_DONE too, so the list and this page leave
            // edit mode through the same message. Back is consumed.
            messageCenter.send(MessageType.MY_GIFT_EDIT_DONE, null, MessageCenter.MODE_UI);
            return true;
        }
        return false;
    }

    @Override
    public void onPop() {
        super.onPop();
        // Both lists, visible or not, get onPop after the page's own.
        for (BaseGiftPage list : lists) {
            list.onPop();
        }
    }

    @Override
    protected void onUnregisterMessages() {
        messageCenter.unregister(this);
    }
}
