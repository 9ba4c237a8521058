/*
 * Shared base for pages that list MyGiftInfo items and let the user select several and delete
 * them. Subclasses supply the list (getItems, getItemList), the adapter and per-item deletion. The
 * base wires up the ListView, the select-all and delete buttons, and the empty notice. A long
 * press switches the ListView to CHOICE_MODE_MULTIPLE, and from then on the ListView's checked
 * positions are the only selection state; select-all, the delete label and deleteSelected all read
 * them. If getItemList is null at construction, loading is handed to GiftLoadTask, and
 * MY_GIFT_DATA_CHANGE and MY_GIFT_EDIT_DONE messages keep the view in step afterwards.
 */
package cn.brivovia.gamemanager.system.page;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;
import cn.brivovia.gamemanager.system.ui.ConfirmDialog;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的礼包Page
 *
 */
public abstract class BaseGiftPage extends BasePage implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, MessageListener {

    /**
     * Created on the first delete request and then reused; showDeleteConfirm resets its texts and
     * callback every time it is shown.
     */
    protected ConfirmDialog deleteDialog;
    private Button selectAllButton;
    private View editPanel;
    private View editView;
    protected Button deleteButton;
    protected ListView listView;
    /**
     * Game icon edge length in pixels, read once in initViews from the icon dimension resource.
     */
    protected int imageSize;
    View emptyView;
    private TextView emptyTextView = null;

    /**
     * initViews runs before registering, so every view exists before a message can arrive;
     * onUnregisterMessages must undo both registrations.
     */
    public BaseGiftPage(Context context) {
        super(context, R.layout.more_my_gift_got_page);
        initViews();
        messageCenter.register(MessageType.MY_GIFT_DATA_CHANGE, this);
        messageCenter.register(MessageType.MY_GIFT_EDIT_DONE, this);
    }

    @Override
    public void onUnregisterMessages() {
        messageCenter.unregister(MessageType.MY_GIFT_DATA_CHANGE, this);
        messageCenter.unregister(MessageType.MY_GIFT_EDIT_DONE, this);
    }

    /**
     * updateEmptyView is called last because it may start loading, and the display step that
     * follows reads listView and emptyView.
     */
    private void initViews() {
        findView(R.id.btnEditGiftBack).setOnClickListener(this);

        selectAllButton = (Button) findView(R.id.btnSelectAll);
        selectAllButton.setOnClickListener(this);

        emptyView = findView(R.id.tvEmptyListNotice3);
        listView = (ListView) findView(R.id.lvGifts);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        editView = findView(R.id.giftEditView);
        editPanel = findView(R.id.rlGiftsEditPanel);
        deleteButton = (Button) findView(R.id.btnDeleteGifts);
        deleteButton.setOnClickListener(this);

        imageSize = context.getResources().getDimensionPixelSize(R.dimen.game_icon_width_height);

        emptyTextView = (TextView) findView(R.id.tvEmptyListNoticeText);
        updateEmptyView();
    }

    public void setEmptyText(CharSequence text) {
    	emptyTextView.setText(text);
    }
    
    /**
     * A null list means nothing is loaded yet: the notice is left untouched and GiftLoadTask is
     * handed to AppExecutor.runOnWorker. An empty list shows the notice and a non-empty one hides
     * it.
     */
    private void updateEmptyView() {
        List items = getItemList();
        if (items != null && items.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else if (items == null) {
            AppExecutor.runOnWorker(new GiftLoadTask(this));
        } else
            emptyView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSelectAll:
                // Toggles the selection. If every item is checked (e.g. 3 of 3), all are cleared
                // and delete is disabled; otherwise (e.g. 1 of 3), all are checked and delete
                // shows the count.
                if (getCheckedCount() == getItemList().size()) {
                    setAllChecked(false);
                    selectAllButton.setText(R.string.selectAll);
                    disableDeleteButton();
                } else {
                    setAllChecked(true);
                    selectAllButton.setText(R.string.un_selectAll);
                    enableDeleteButton();
                }
                // Rows are rebound so their check marks follow the positions that were just
                // changed.
                listView.invalidateViews();
                break;
            case R.id.btnDeleteGifts:
                showDeleteConfirm();
                break;
            case R.id.btnEditGiftBack:
                // Broadcasts so that registered listeners, this page included, leave edit mode;
                // exitEditMode is also called directly here.
                messageCenter.send(MessageType.MY_GIFT_EDIT_DONE, null, MessageCenter.MODE_UI);
                exitEditMode();
                break;

        }

    }

    /**
     * Called by GiftLoadTask and on MY_GIFT_DATA_CHANGE; the message path reads its size right
     * away, so it must not return null there.
     */
    protected abstract List getItems();

    @Override
    public void onMessage(Message message) {
        switch (message.type) {
            case MY_GIFT_DATA_CHANGE:
                List items = getItems();
                // The adapter is refreshed first, and then the empty notice is set from the size
                // of the freshly fetched list.
                getAdapter().notifyDataSetChanged();
                if (items.size() == 0)
                    emptyView.setVisibility(View.VISIBLE);
                else
                    emptyView.setVisibility(View.GONE);
                break;
            case MY_GIFT_EDIT_DONE:
                exitEditMode();
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        // Clicks matter only in edit mode. In multiple mode the ListView has already toggled the
        // clicked position, so only the buttons and rows need refreshing.
        if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
            refreshSelectionState();
            // The rows are not Checkable, so they are rebound to show the new check state.
            listView.invalidateViews();
        }
    }

    /**
     * False both when nothing is loaded (null) and when the loaded list is empty.
     */
    public boolean hasItems() {
        List items = getItemList();
        return items != null && items.size() > 0;
    }

    /**
     * Always returns true, which consumes the long press so no normal click follows it.
     */
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position, long id) {
        if (hasItems()) {
            // The first long press enters edit mode and then falls through to the next check, so
            // the pressed row ends up selected.
            if (listView.getChoiceMode() == ListView.CHOICE_MODE_NONE) {
                enterEditMode();
            }
            if (listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE) {
                // Inverts the row's current check; if there is no checked array yet, the row
                // becomes checked.
                boolean value = (listView.getCheckedItemPositions() != null) ? !listView
                        .getCheckedItemPositions().get(position) : true;
                listView.setItemChecked(position, value);
                refreshSelectionState();
            }
        }
        return true;
    }

    /**
     * Select-all reads as un-select only when every item is checked, and delete is enabled once at
     * least one item is checked. With an empty list, 0 equals 0, so the button shows un-select
     * while delete stays disabled.
     */
    public void refreshSelectionState() {
        int count = getCheckedCount();
        if (count == getItemList().size()) {
            selectAllButton.setText(R.string.un_selectAll);
        } else {
            selectAllButton.setText(R.string.selectAll);
        }
        if (count > 0) {
            enableDeleteButton();
        } else {
            disableDeleteButton();
        }
    }

    /**
     * refreshSelectionState runs while the choice mode is still none. In that mode
     * getCheckedItemPositions returns null, so the count is 0 and delete starts disabled.
     */
    public void enterEditMode() {
        // Announces edit mode to the listeners before this page changes its own views.
        messageCenter.send(MessageType.MY_GIFT_EDIT, null, MessageCenter.MODE_UI);
        getAdapter().notifyDataSetChanged();
        showEditPanel();
        refreshSelectionState();
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        if (!hasItems()) {
            disableDeleteButton();
        }
    }

    /**
     * Checks are cleared while the list is still in multiple mode, because after the switch to
     * none the ListView stops reporting them. The closing refresh then resets both buttons.
     */
    private void exitEditMode() {
        setAllChecked(false);
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        getAdapter().notifyDataSetChanged();
        hideEditPanel();
        refreshSelectionState();
    }

    private void showEditPanel() {
        editView.setVisibility(View.VISIBLE);
        // The show animation starts on the panel as it becomes visible; hideEditPanel hides it
        // with no animation.
        editPanel.startAnimation(IoUtils.getShowAnimation());
        editPanel.setVisibility(View.VISIBLE);
    }

    private void hideEditPanel() {
        editPanel.setVisibility(View.GONE);
        editView.setVisibility(View.GONE);
    }

    protected void disableDeleteButton() {
        deleteButton.setText("删除礼包");
        deleteButton.setEnabled(false);
    }

    /**
     * Fills the checked count into the resource format string; for example, 2 checked items put 2
     * into the label.
     */
    protected void enableDeleteButton() {
        String deleteString = String.format(context.getString(R.string.my_gift_delete_count),
                getCheckedCount());
        deleteButton.setText(deleteString);
        deleteButton.setEnabled(true);

    }

    /**
     * Sets only positions 0 to size-1 whose state differs from value. Does nothing outside
     * multiple mode, where the checked array is null.
     */
    private void setAllChecked(boolean value) {
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
        if (checkedItems != null) {
            int count = getItemList().size();
            if (checkedItems != null) {
                for (int i = 0; i < count; i++) {
                    if (checkedItems.get(i) != value)
                        listView.setItemChecked(i, value);
                }
            }
        }
    }

    /**
     * The cast requires the page's context to be an Activity. Confirming calls deleteSelected
     * through GiftDeleteConfirmListener, and cancelling does nothing.
     */
    protected void showDeleteConfirm() {
        if (deleteDialog == null)
            deleteDialog = new ConfirmDialog((Activity) context);
        deleteDialog.setTitleText(context.getString(R.string.my_gift_delete_alert_title));
        deleteDialog.setLeftButtonText(context.getString(R.string.cancel));
        deleteDialog.setRightButtonText(context.getString(R.string.confirm));
        deleteDialog.setContent(context.getString(R.string.my_gift_delete_alert_msg));
        deleteDialog.setCallback(new GiftDeleteConfirmListener(this));
        deleteDialog.display(true, false);

    }

    /**
     * Collects the checked items first and deletes them afterwards, so deleteItem changing the
     * list cannot shift the positions still being read.
     */
    protected void deleteSelected() {
        if (getCheckedCount() > 0) {
            SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
            List<MyGiftInfo> deletedItems = new ArrayList<MyGiftInfo>();
            List items = getItemList();
            // Walks from the end, so deletedItems comes out in descending position order; for
            // example, checks at 0 and 2 yield item 2 and then item 0. Each position is unchecked
            // as it is taken.
            for (int i = items.size() - 1; i >= 0; i--) {
                if (checkedItems.get(i)) {
                    deletedItems.add((MyGiftInfo) items.get(i));
                    listView.setItemChecked(i, false);
                }
            }

            for (MyGiftInfo item : deletedItems) {
                deleteItem(item);
            }

            // 删除项
            if (deletedItems.size() > 0) {
                hostContext.showToast("删除成功");
                disableDeleteButton();
                // When the list has become empty, the panel plays its hide animation and the empty
                // notice appears; exitEditMode below then hides the panel.
                if (getItemList().size() == 0) {
                    selectAllButton.setText(R.string.selectAll);
                    editPanel.startAnimation(IoUtils.getHideAnimation());
                    emptyView.setVisibility(View.VISIBLE);
                }
                getAdapter().notifyDataSetChanged();
                exitEditMode();
                // The statistics key carries the deleted count between backtick separators.
                statistics.countKey("btn_delete`gd_wdlb`" + deletedItems.size() + "`");
            } else {
                hostContext.showToast("删除失败");

            }
        }
    }

    protected abstract void deleteItem(MyGiftInfo item);

    /**
     * Counts only positions 0 to size-1, so checks beyond the end of a list that has shrunk are
     * ignored. Returns 0 outside multiple mode or when nothing is loaded.
     */
    protected int getCheckedCount() {
        int count = 0;
        SparseBooleanArray checkedItems = listView.getCheckedItemPositions();
        if (checkedItems != null && getItemList() != null) {
            int size = getItemList().size();
            for (int i = 0; i < size; i++) {
                if (checkedItems.get(i))
                    count++;
            }
        }
        return count;
    }

    /**
     * A null result is treated as not loaded and makes updateEmptyView start GiftLoadTask.
     */
    protected abstract List getItemList();

    /**
     * Called by GiftLoadTask after it has posted the display task.
     */
    protected abstract void onDataLoaded();

    protected abstract BaseAdapter getAdapter();

    /**
     * The icon key joins gameId and packageName. A null or recycled bitmap is only logged and is
     * still set on the view.
     */
    protected void loadItemIcon(MyGiftInfo item, ImageView view) {
        Bitmap bitmap = AppHelper.loadGameIcon(context, item.iconUrl,
                item.gameId + item.packageName, true);
        if (bitmap == null || bitmap.isRecycled()) {
            Logger.debug("bitmap is null or recycled!!!");
        }
        view.setImageBitmap(bitmap);
    }
}
