/*
 * Base class for the native list pages. A subclass supplies loadItems and bindRow and may override
 * onAction, onRowClick and refresh. reload calls loadItems on a worker thread, then posts setItems
 * to the main thread, which copies the rows into items and calls refresh. The adapter reads items
 * directly, and every action button shares this page as click listener, with its row position
 * stored in the tag. Any message the page registered for goes to onMessage, which reloads.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A native page that lists rows (icon, title, info, one action button) read on a worker thread:
 * the common part of the favourites, followed games, traffic, package and recommendation pages.
 * A message the page registers for reads the rows again, unless the page handles it itself.
 */
abstract class NativeListPage extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener,
        MessageListener {

    /** The views of one row. */
    static class Row {
        ImageView icon;
        TextView title;
        TextView info;
        Button action;
    }

    /**
     * Only the main thread replaces it, in setItems, or changes it, in subclass actions. The
     * adapter reads it on every draw.
     */
    protected List<Object> items = new ArrayList<Object>();
    protected final ListView listView;
    protected final TextView summaryView;
    protected final View emptyView;
    protected final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Row row;
            // A recycled row view already carries its Row in the tag, so the child views are
            // looked up only once per inflated view.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.native_list_item, parent, false);
                row = new Row();
                row.icon = (ImageView) convertView.findViewById(R.id.ivItemIcon);
                row.title = (TextView) convertView.findViewById(R.id.tvItemTitle);
                row.info = (TextView) convertView.findViewById(R.id.tvItemInfo);
                row.action = (Button) convertView.findViewById(R.id.btnItemAction);
                row.action.setOnClickListener(NativeListPage.this);
                convertView.setTag(row);
            } else {
                row = (Row) convertView.getTag();
            }
            // The tag is reset on every bind, because a recycled view may now show a different
            // position.
            row.action.setTag(Integer.valueOf(position));
            bindRow(items.get(position), row);
            return convertView;
        }
    };

    NativeListPage(Context context, int titleResId) {
        super(context, R.layout.native_list_page);
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText(titleResId);
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        listView = (ListView) findView(R.id.lvNativeList);
        summaryView = (TextView) findView(R.id.tvListSummary);
        emptyView = findView(R.id.tvEmptyListNotice);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
    }

    /** Reads the rows; runs on a worker thread. */
    protected abstract List<?> loadItems();

    protected abstract void bindRow(Object item, Row row);

    /** The row's action button was pressed. */
    protected void onAction(Object item) {
    }

    protected void onRowClick(Object item) {
    }

    /** Reads the rows again on a worker and shows them. */
    protected void reload() {
        AppExecutor.runOnWorker(new Runnable() {
            @Override
            public void run() {
                final List<?> list = loadItems();
                AppExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        setItems(list);
                    }
                });
            }
        });
    }

    protected void setItems(List<?> list) {
        // The loaded list is copied, so later removals on the page do not touch the list loadItems
        // returned. A null list would throw here.
        items = new ArrayList<Object>(list);
        refresh();
    }

    protected void refresh() {
        adapter.notifyDataSetChanged();
        // The empty notice follows the current rows after every change, not only after loads.
        emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** Shows an image file, or the default icon when it is missing. */
    protected void showIcon(ImageView view, String path) {
        // Both a missing file and a file that cannot be decoded give the default icon.
        Bitmap bitmap = path != null && new File(path).isFile() ? BitmapFactory.decodeFile(path) : null;
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        } else {
            view.setImageResource(R.drawable.default_icon_9u);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnHeaderBarBack) {
            messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
        } else if (v.getId() == R.id.btnItemAction) {
            int position = (Integer) v.getTag();
            // A tag can be older than the current rows, for example after a removal and before the
            // redraw. Positions past the end are ignored.
            if (position < items.size()) {
                onAction(items.get(position));
            }
        }
    }

    @Override
    public void onMessage(Message msg) {
        // Every registered message reloads in full on a worker. Subclasses that need to handle a
        // message differently override this.
        reload();
    }

    @Override
    protected void onUnregisterMessages() {
        messageCenter.unregister(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        onRowClick(items.get(position));
    }
}
