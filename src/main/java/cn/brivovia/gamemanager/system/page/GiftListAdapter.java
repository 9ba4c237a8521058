/*
 * Adapts BaseGiftPage's item list to rows, reading the list again on every call so the page can
 * replace or edit it and just notify the adapter. Edit mode is not stored here: each row asks the
 * page's ListView whether multiple choice is on and whether its position is checked, so rows must
 * be rebound after the mode changes.
 */
package cn.brivovia.gamemanager.system.page;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brivovia.gamemanager.system.pojo.MyGiftInfo;
import cn.brivovia.gamemanager.system.pojo.PickupItem;
import cn.brivovia.gameqq.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a gift list: icon, title, summary, the codes of a picked gift and the valid time. In
 * edit mode (the list's CHOICE_MODE_MULTIPLE) each row shows its check box.
 */
class GiftListAdapter extends BaseAdapter {
    private final BaseGiftPage page;

    GiftListAdapter(BaseGiftPage page) {
        this.page = page;
    }

    @Override
    public int getCount() {
        List items = page.getItemList();
        // A null list counts as empty, so the adapter can be attached before the page has loaded
        // items.
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return page.getItemList().get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position is the id, so ids change whenever items move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(page.context).inflate(R.layout.more_my_gift_list_item, parent, false);
        }
        MyGiftInfo gift = (MyGiftInfo) getItem(position);
        boolean editing = page.listView.getChoiceMode() == ListView.CHOICE_MODE_MULTIPLE;
        CheckBox check = (CheckBox) convertView.findViewById(R.id.cbGiftItem);
        check.setVisibility(editing ? View.VISIBLE : View.GONE);
        // Checked state is set on every bind because a recycled convertView keeps its old state;
        // outside edit mode it is forced off.
        check.setChecked(editing && page.listView.isItemChecked(position));
        page.loadItemIcon(gift, (ImageView) convertView.findViewById(R.id.ivGiftIcon));
        ((TextView) convertView.findViewById(R.id.tvGiftTitle)).setText(gift.title);
        ((TextView) convertView.findViewById(R.id.tvGiftSummary)).setText(gift.summary);
        StringBuilder codes = new StringBuilder();
        if (gift.pickupItems != null) {
            for (PickupItem item : gift.pickupItems) {
                // Items without a code are skipped; two codes read "rule: code", a line break,
                // then the second pair.
                if (item.code != null && item.code.length() > 0) {
                    codes.append(codes.length() > 0 ? "\n" : "").append(item.rule).append(": ").append(item.code);
                }
            }
        }
        TextView codeView = (TextView) convertView.findViewById(R.id.tvGiftCode);
        codeView.setText(codes);
        // With no codes the line is hidden instead of leaving a blank gap.
        codeView.setVisibility(codes.length() > 0 ? View.VISIBLE : View.GONE);
        TextView valid = (TextView) convertView.findViewById(R.id.tvGiftValid);
        // Only flag 1 shows the expired text; any other value shows the valid range.
        if (gift.expiredFlag == 1) {
            valid.setText(R.string.native_gift_expired);
        } else {
            // The times are read as epoch milliseconds and formatted in the device's time zone;
            // Locale.US keeps the digits ASCII.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            valid.setText(page.context.getString(R.string.native_gift_valid,
                    format.format(new Date(gift.validTimeBegin)), format.format(new Date(gift.validTimeEnd))));
        }
        return convertView;
    }
}
