/*
 * Extends NativeListPage: loadItems supplies the APK download records, bindRow fills each row, and
 * refresh adds a summary of storage totals. A row's action only sends a prompt message. The two
 * footer buttons are made in code and dispatched through this page's onClick.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.common.message.PageMessage;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 空间管理 (PAGE_ID_SPACE_MANAGER, "pkg_manager"): the free and total external storage, and the
 * game packages the app downloaded (APK download records) with the space their files take. A row's
 * button asks MainActivity's delete dialog to delete the download, its data package and their files;
 * the list is read again when the delete is done. The footer
 * opens the data packages (DataPacketPage) and the other APK files on the device (MorePkgsPage).
 */
public class SpaceManagerPage extends NativeListPage {

    public SpaceManagerPage(Context context) {
        super(context, R.string.native_space_title);
        summaryView.setVisibility(View.VISIBLE);
        LinearLayout footer = (LinearLayout) findView(R.id.llListFooter);
        footer.setVisibility(View.VISIBLE);
        addFooterButton(footer, R.id.btnOpenDataPackets, R.string.native_datapacket_title);
        addFooterButton(footer, R.id.btnOpenMorePkgs, R.string.native_pkgs_title);
        // Registers this page for the message sent when a delete finishes.
        messageCenter.register(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
        reload();
    }

    private void addFooterButton(LinearLayout footer, int id, int text) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        // Width 0 with weight 1 gives the two footer buttons equal shares of the footer's width.
        footer.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
    }

    /** The download records of one type (0 APK, 1 data package). */
    static List<DownloadRecord> recordsOfType(List all, int type) {
        // Casts every element, so the list must hold only DownloadRecord objects. An empty input
        // gives an empty list.
        List<DownloadRecord> list = new ArrayList<DownloadRecord>();
        for (Object o : all) {
            if (((DownloadRecord) o).downloadType == type) {
                list.add((DownloadRecord) o);
            }
        }
        return list;
    }

    /** The bytes the records' files take on the storage. */
    static long fileBytes(List<?> records) {
        long used = 0;
        for (Object o : records) {
            // File.length returns 0 for a missing file, so a record whose file is gone adds
            // nothing. Example: files of 10 MB and 5 MB plus one deleted file give 15 MB.
            used += new File(((DownloadRecord) o).targetPath).length();
        }
        return used;
    }

    @Override
    protected List<?> loadItems() {
        // Type 0 keeps only the APK records.
        return recordsOfType(hostContext.getDataManager().getDownloadRecords(), 0);
    }

    @Override
    protected void refresh() {
        // Runs the base refresh first, then sums the base class's items for the summary.
        super.refresh();
        // The format arguments, in order: free external storage, total storage, and the bytes
        // taken by the listed files.
        summaryView.setText(context.getString(R.string.native_space_summary, IoUtils.formatFileSize(IoUtils.getExternalStorage()),
                IoUtils.formatFileSize(IoUtils.getTotalStorage()), IoUtils.formatFileSize(fileBytes(items))));
    }

    @Override
    protected void bindRow(Object item, Row row) {
        DownloadRecord record = (DownloadRecord) item;
        showIcon(row.icon, record.iconPath);
        row.title.setText(record.gameName);
        // Status 3 selects the done label and every other status selects the partial one. The size
        // is the file's current length on disk.
        row.info.setText("V" + record.versionName + "  " + IoUtils.formatFileSize(new File(record.targetPath).length())
                + "  " + context.getString(record.status == 3 ? R.string.native_space_done : R.string.native_space_partial));
        row.action.setText(R.string.native_delete);
    }

    @Override
    protected void onAction(Object item) {
        // The record itself travels with the prompt; this page deletes nothing on its own.
        messageCenter.send(MessageType.PROMPT_TO_ASK_DELETE_DOWNLOAD_RECORD, item, MessageCenter.MODE_UI);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnOpenDataPackets) {
            messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_DATAPACKET, null), MessageCenter.MODE_UI);
        } else if (v.getId() == R.id.btnOpenMorePkgs) {
            messageCenter.send(MessageType.SWITCH_PAGE, new PageMessage(PageId.PAGE_ID_MORE_PKGS, null), MessageCenter.MODE_UI);
        } else {
            // Any other id goes to NativeListPage's handler.
            super.onClick(v);
        }
    }

    @Override
    public void onReturn(Object result) {
        // Coming back from another page, such as DataPacketPage, reads the records again so sizes
        // and the summary are current. The result is ignored.
        reload();
    }
}
