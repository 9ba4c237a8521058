/*
 * Backs the package list with GameAppInfo rows, where an item whose hint is one character long is
 * an index header and any other item is a selectable app row. A Boolean list, checkedStates, runs
 * parallel to items by position, and selectedCount tracks how many app rows the user has checked.
 * The owning MorePkgsPage supplies the context, list view, icon cache, select-all button and
 * bottom bar. Taps and long presses toggle row checkboxes in edit mode and then refresh the count,
 * the select-all text and the bottom bar. insertItem and removeItem change both lists under
 * MorePkgsPage.LIST_LOCK.
 */
package cn.brivovia.gamemanager.system.page;

import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.system.pojo.GameAppInfo;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.system.ui.BitmapHolder;
import cn.brivovia.gamemanager.system.ui.RecyclingImageView;
import cn.brivovia.gamemanager.util.AppInfoLoader;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class AppSelectAdapter extends BaseAdapter implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * One Boolean per position, index rows included; it may be shorter than items, so isChecked
     * reads missing positions as false and getView pads it.
     */
    private List checkedStates;

    /**
     * When true, rows show their checkbox in place of the action button.
     */
    private boolean editMode;

    /**
     * 列表中已选择项的数量
     */
    private int selectedCount;

    final MorePkgsPage page;

    /**
     * The same List object the constructor received, so changes here are visible to whoever passed
     * it in.
     */
    private List items;

    AppSelectAdapter(MorePkgsPage page, List list) {
        this.page = page;
        items = list;
        // Filled with one false entry per item so that positions in both lists line up from the
        // start.
        checkedStates = new ArrayList(items.size());
        for (int i = 0; i < items.size(); i++) {
            checkedStates.add(false);
        }
    }

    void setEditMode(boolean isEditMode) {
        // An unchanged mode returns early, which skips a needless redraw.
        if (isEditMode == editMode)
            return;
        editMode = isEditMode;
        // invalidateViews makes every visible row go through getView again, and that is where
        // checkbox and button visibility is switched.
        page.listView.invalidateViews();
    }

    final boolean isEditMode() {
        return this.editMode;
    }

    /**
     * 所有项是否都处于选中状态
     */
    final boolean isAllSelected() {
        // selectedCount counts app rows only; setAllChecked(true) sets it to that count.
        return appRowCount() == selectedCount;
    }

    /** The rows that are apps, not index rows. */
    private int appRowCount() {
        int count = 0;
        for (Object item : items) {
            // Only a one-character hint marks an index row; a hint of any other length, including
            // an empty one, counts as an app row.
            if (((GameAppInfo) item).hint.length() != 1) {
                count++;
            }
        }
        // With no app rows this returns 0, so isAllSelected is true even while nothing is
        // selected.
        return count;
    }

    /**
     * 设置是否选中所有
     */
    void setAllChecked(boolean flag) {
        // The item count includes index rows; it is used below to pad checkedStates.
        int countBefore = getCount();
        int unselCount = 0;

        if (flag) {
            // The page's byte total follows the flag: it becomes the full totalSize or 0.
            page.selectedSize = page.totalSize;
        } else {
            page.selectedSize = 0;
        }

        // When unchecking while selectedCount is already 0, the states are left as they are.
        if (selectedCount > 0 || flag) {
            // Every position is set, index rows included; those entries are not counted because
            // selectedCount is recomputed from appRowCount.
            for (int i = 0; i < checkedStates.size(); i++) {
                checkedStates.set(i, flag);
            }
            if (flag && checkedStates.size() < countBefore) {
                unselCount = countBefore - checkedStates.size();
                // The pre-decrement adds exactly the gap: with 10 items and 7 states, unselCount
                // starts at 3 and the loop runs for 2, 1 and 0.
                while (--unselCount >= 0) {
                    checkedStates.add(flag);
                }
            }
        }

        if (flag) {
            // This only updates state; rows, the select-all text and the bottom bar are not
            // redrawn here.
            selectedCount = appRowCount();
        } else {
            selectedCount = 0;
        }
    }

    /**
     * Returns the live list, not a copy.
     */
    final List getCheckedStates() {
        return checkedStates;
    }

    /**
     * 判断指定项是否被选中
     */
    private boolean isChecked(int position) {
        if (position >= checkedStates.size())
            return false;
        return (Boolean) checkedStates.get(position);
    }

    /**
     * 列表插入项
     */
    private void insertItem(int position, GameAppInfo item) {
        // Both lists change under the same lock, so an item and its checked entry are added at the
        // same position.
        synchronized (MorePkgsPage.LIST_LOCK) {
            items.add(position, item);
            checkedStates.add(position, false);
        }
        // Re-sorts items by hint after the insertion, outside the lock.
        Collections.sort(items, new AppNameComparator());
    }

    /**
     * 列表移除指定位置项
     */
    void removeItem(int position) {
        // position must be valid in both lists, or remove throws IndexOutOfBoundsException.
        synchronized (MorePkgsPage.LIST_LOCK) {
            items.remove(position);
            checkedStates.remove(position);
        }
    }

    final List getItems() {
        return items;
    }

    @Override
    @SuppressWarnings("unchecked")
    public int getCount() {
        // The count includes index rows.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // An out-of-range position returns null instead of throwing.
        if (position < items.size())
            return items.get(position);
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it changes when items are inserted, removed or
        // re-sorted.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        GameAppInfo item = (GameAppInfo) items.get(position);
        // Index rows are disabled, which stops the list from treating them as clickable.
        if (item.hint.length() == 1)
            return false;
        return super.isEnabled(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call; convertView is not reused.
        View v = null;
        // The index holder is never set as a tag, so holder below comes from whatever tag the
        // inflated index layout carries.
        AppItemHolder indexHolder = new AppItemHolder();// 索引列表项
        AppItemHolder itemHolder = null;// 普通列表项
        String hint = ((GameAppInfo) items.get(position)).hint;
        if (hint.length() == 1) {
            // 若是索引项
            v = LayoutInflater.from(page.context).inflate(R.layout.main_more_pkgs_listview_index, null);
            indexHolder.indexText = (TextView) v.findViewById(R.id.indexTv);
        } else {
            // 若是普通项
            v = LayoutInflater.from(page.context).inflate(R.layout.main_more_pkgs_listview_item, null);
            itemHolder = new AppItemHolder();
            itemHolder.checkBox = (CheckBox) v.findViewById(R.id.cbItemId);
            itemHolder.icon = (RecyclingImageView) v.findViewById(R.id.ivAppIcon);
            itemHolder.nameText = (TextView) v.findViewById(R.id.tvAppName);
            itemHolder.infoText = (TextView) v.findViewById(R.id.tvPkgInfo);
            itemHolder.actionButton = (Button) v.findViewById(R.id.btnItemButton);
            // Checkbox changes come back to this adapter, while action-button and
            // upgrade-description clicks go to the page.
            itemHolder.checkBox.setOnCheckedChangeListener(this);
            itemHolder.actionButton.setOnClickListener(page);
            itemHolder.upgradeDesc = v.findViewById(R.id.llUpgradeDesc);
            itemHolder.upgradeDesc.setOnClickListener(page);
            v.setTag(itemHolder);
            // Tagging upgradeDesc with the holder lets the page's click handler find the row's
            // position and size.
            itemHolder.upgradeDesc.setTag(itemHolder);
        }

        AppItemHolder holder = (AppItemHolder) v.getTag();

        if (hint.length() == 1) {
            indexHolder.indexText.setText(((GameAppInfo) items.get(position)).title);
        } else {
            // Pads checkedStates up to position; for example, with 5 states and position 8 it adds
            // 3 false entries.
            if (position >= checkedStates.size()) {
                int len = (position - checkedStates.size());
                for (int i = 0; i < len; i++) {
                    checkedStates.add(false);
                }
            }
            GameAppInfo item = (GameAppInfo) getItem(position);
            // handleCheckChange reads this position back through the checkbox tag.
            holder.position = position;
            if (editMode) {
                holder.checkBox.setVisibility(View.VISIBLE);
                holder.actionButton.setVisibility(View.GONE);
            } else {
                holder.checkBox.setVisibility(View.GONE);
                holder.actionButton.setVisibility(View.VISIBLE);
            }
            if (item != null) {
                holder.nameText.setText(item.title);
                holder.infoText.setText(item.sourcePath);
                // The page's click handler reads the row position from this tag.
                holder.actionButton.setTag(position);
                loadItemIcon(item, holder);
                // onItemLongClick copies this size into page.selectedSize.
                holder.size = item.size;
            }
            // The tag must be set before setChecked, because setChecked can fire onCheckedChanged,
            // which reads it; the box is not pressed then, so selectedCount does not change.
            holder.checkBox.setTag(holder);
            holder.checkBox.setChecked(isChecked(position));
        }

        // Index rows usually give a null holder and are skipped; app rows get the page's bottom
        // margin and a hidden upgrade description.
        if (holder != null && page.hideUpgradeDesc) {
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) holder.upgradeDesc
                    .getLayoutParams();
            layoutParams.bottomMargin = page.itemBottomMargin;
            holder.upgradeDesc.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * 载入列表项图标
     */
    private void loadItemIcon(GameAppInfo item, AppItemHolder holder) {
        try {
            // The cache key is built from -1 and the package name, so all rows for one package
            // share a cached icon.
            String key = IoUtils.buildCacheKey(-1, item.packageName);
            BitmapHolder bitmapHolder = page.iconCache.get(key);
            if (bitmapHolder == null) {
                Logger.debug("setItemIcon>>>>1");
                // On a cache miss the info is reloaded from item.url; from here on, item is the
                // loaded object, so the later package lookup uses its packageName. A null result
                // throws at the next line and falls into the catch.
                item = AppInfoLoader.load(page.context, item.url);
                if (null != item.icon) {
                    Logger.debug("setItemIcon>>>>2");
                    // An icon that is not a BitmapDrawable throws ClassCastException, and the
                    // catch then shows the default icon.
                    BitmapDrawable bd = (BitmapDrawable) item.icon;
                    bitmapHolder = new BitmapHolder(page.resources, bd.getBitmap());
                    // Caching the icon lets later binds of this package skip the loader.
                    page.iconCache.put(key, bitmapHolder);
                }
            }
            if (null != bitmapHolder) {
                Logger.debug("setItemIcon>>>>3");
                holder.icon.setImageDrawable(bitmapHolder);
            } else {
                Logger.debug("setItemIcon>>>>4");
                // Falls back to the installed package's own icon through PackageManager, or to the
                // default icon when the game is not installed.
                InstalledGameInfo info = page.gameManager.findByPackageName(item.packageName);
                if (info != null) {
                    holder.icon.setImageDrawable(info.packageInfo.applicationInfo
                            .loadIcon(page.packageManager));
                } else {
                    holder.icon.setImageResource(R.drawable.default_icon_9u);
                }
            }
        } catch (Exception e) {
            // Any failure while loading still leaves the row with the default icon.
            holder.icon.setImageResource(R.drawable.default_icon_9u);
        }
    }

    /**
     * 更新底部操作栏
     */
    private void updateBottomBar() {
        if (selectedCount > 0) {
            page.showBottomBar();
        } else {
            page.hideBottomBar();
        }
    }

    /**
     * 更新全选选择按钮文字描述
     */
    public void refreshSelectAllText() {
        if (isAllSelected()) {
            page.selectAllButton.setText(page.resources.getText(R.string.un_selectAll));
        } else {
            page.selectAllButton.setText(page.resources.getText(R.string.selectAll));
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        handleCheckChange(buttonView, isChecked);
    }

    /**
     * 处理CheckBox诸点的改变
     */
    private void handleCheckChange(CompoundButton buttonView, boolean isChecked) {
        // An empty states list means there are no rows to track, so the change is ignored.
        if (checkedStates.size() == 0) {
            return;
        }
        // isPressed separates a real tap from a setChecked call made in code, such as in getView
        // or in the click handlers, which update selectedCount themselves; without this check such
        // toggles would be counted twice.
        if (buttonView.isPressed()) {
            updateSelectedCount(isChecked);
        }
        AppItemHolder holder = (AppItemHolder) buttonView.getTag();
        checkedStates.set(holder.position, isChecked);
        refreshSelectAllText();
        // Asks the content area to lay out again after the selection changes.
        page.contentLayout.requestLayout();
        updateBottomBar();
    }

    /**
     * 处理选择项数量的更新
     */
    private void updateSelectedCount(boolean isChecked) {
        if (isChecked) {
            selectedCount++;
        } else {
            selectedCount--;
        }
    }

    @SuppressWarnings("rawtypes")
    @Override
    public boolean onItemLongClick(AdapterView parent, View view, int position,
            long id) {
        if (!isEditMode()) {
            page.enterEditMode();
        }
        page.showEditActions();
        AppItemHolder holder = (AppItemHolder) view.getTag();
        CheckBox checkBox = holder.checkBox;
        if (checkBox != null) {
            // setChecked fires onCheckedChanged while the box is not pressed, so the count is
            // changed only by the explicit call on the next line.
            checkBox.setChecked(!checkBox.isChecked());
            updateSelectedCount(checkBox.isChecked());
            checkedStates.set(position, checkBox.isChecked());
            // Assigns this row's size to page.selectedSize instead of adding to it.
            page.selectedSize = holder.size;
            updateBottomBar();
            refreshSelectAllText();
        }
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (isEditMode()) {
            AppItemHolder holder = (AppItemHolder) view.getTag();
            CheckBox checkBox = holder.checkBox;
            // Toggling in code relies on the isPressed check in handleCheckChange to keep this
            // from being counted twice.
            checkBox.setChecked(!checkBox.isChecked());
            updateSelectedCount(checkBox.isChecked());
            checkedStates.set(position, checkBox.isChecked());
            updateBottomBar();
            refreshSelectAllText();
        } else if (!page.isAnimating) {
            page.onListItemClick(parent, view, position);
        }
    }
}
