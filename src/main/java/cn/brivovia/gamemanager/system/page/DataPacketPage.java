/*
 * Lists download records of type 1 through NativeListPage's load, refresh and bind steps, with a
 * summary of item count and total file size rewritten on every refresh. Each row reads a stored
 * preference to tell whether its package was unpacked. Deleting removes the downloaded file, its
 * ".cfg" companion and the database record, then drops the item from the in-memory list and
 * refreshes without reloading from the database.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.view.View;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.util.List;

/**
 * 数据包 (PAGE_ID_DATAPACKET): the games' data packages the app downloaded (download records of
 * type 1), with their size, the folder they unpack into and whether they were unpacked. A row's
 * button deletes the downloaded file and its record; the unpacked data the game uses stays.
 */
public class DataPacketPage extends NativeListPage {

    public DataPacketPage(Context context) {
        super(context, R.string.native_datapacket_title);
        summaryView.setVisibility(View.VISIBLE);
        reload();
    }

    @Override
    protected List<?> loadItems() {
        return SpaceManagerPage.recordsOfType(hostContext.getDataManager().getDownloadRecords(), 1);
    }

    @Override
    protected void refresh() {
        super.refresh();
        summaryView.setText(context.getString(R.string.native_datapacket_summary, items.size(),
                IoUtils.formatFileSize(SpaceManagerPage.fileBytes(items))));
    }

    @Override
    protected void bindRow(Object item, Row row) {
        DownloadRecord record = (DownloadRecord) item;
        showIcon(row.icon, record.iconPath);
        row.title.setText(record.gameName);
        // DataPackageExtractor keeps the id of the unpacked package under this key.
        boolean extracted = hostContext.getPreferences().getInt("pref_extracted_data_package_" + record.pkgName, -1) == record.pkgId;
        // File.length gives 0 for a missing file, so a download that is gone shows a zero size
        // instead of failing.
        row.info.setText(IoUtils.formatFileSize(new File(record.targetPath).length()) + "  " + record.extractPath
                + (extracted ? "  " + context.getString(R.string.native_datapacket_extracted) : ""));
        row.action.setText(R.string.native_delete);
    }

    @Override
    protected void onAction(Object item) {
        DownloadRecord record = (DownloadRecord) item;
        IoUtils.deleteFile(record.targetPath);
        IoUtils.deleteFile(record.targetPath + ".cfg");
        hostContext.getDataManager().deleteDownloadRecord(record.id);
        items.remove(item);
        refresh();
    }
}
