/*
 * Shows per-app traffic with a grand total. loadItems reads the records on NativeListPage's worker
 * thread. The refresh override recomputes the WiFi and mobile totals from items after every load
 * or deletion, so the summary always matches the rows. A row resolves its icon and label through
 * PackageManager when the app is installed. Its button deletes the stored record, then the row.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import cn.brivovia.gamemanager.system.pojo.MonitorApp;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.util.List;

/**
 * 流量监控 (PAGE_ID_NETWORK_MONITOR): the traffic per app kept in NetworkMonitorTable (WiFi and
 * mobile bytes), latest first, with the total above the list. A row's button drops its record.
 */
public class NetworkMonitorPage extends NativeListPage {

    public NetworkMonitorPage(Context context) {
        super(context, R.string.native_monitor_title);
        // The base layout's summary line is used only by this page, so it is made visible here.
        summaryView.setVisibility(android.view.View.VISIBLE);
        reload();
    }

    @Override
    protected List<?> loadItems() {
        return hostContext.getDataManager().getNetworkMonitorApps();
    }

    @Override
    protected void refresh() {
        super.refresh();
        long wifi = 0;
        long gprs = 0;
        // For rows with WiFi 1 MB and 3 MB, and mobile 0 and 2 MB, the summary shows 4 MB and 2
        // MB, each formatted by IoUtils.formatFileSize.
        for (Object o : items) {
            wifi += ((MonitorApp) o).wifi;
            gprs += ((MonitorApp) o).gprs;
        }
        summaryView.setText(context.getString(R.string.native_monitor_info, IoUtils.formatFileSize(wifi),
                IoUtils.formatFileSize(gprs)));
    }

    @Override
    protected void bindRow(Object item, Row row) {
        MonitorApp app = (MonitorApp) item;
        PackageManager pm = hostContext.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(app.packageName, 0);
            row.icon.setImageDrawable(info.loadIcon(pm));
            row.title.setText(info.loadLabel(pm));
        } catch (PackageManager.NameNotFoundException e) {
            row.icon.setImageResource(R.drawable.default_icon_9u);
            row.title.setText(app.packageName);
        }
        row.info.setText(context.getString(R.string.native_monitor_info, IoUtils.formatFileSize(app.wifi),
                IoUtils.formatFileSize(app.gprs)));
        row.action.setText(R.string.native_delete);
    }

    @Override
    protected void onAction(Object item) {
        // The record is deleted by package name before the row is removed. The summary totals drop
        // in the following refresh.
        hostContext.getDataManager().deleteNetworkMonitorApp(((MonitorApp) item).packageName);
        items.remove(item);
        refresh();
    }
}
