/*
 * Shows installed games that have upgrades in two expandable groups, upgradable first and ignored
 * second, and starts their downloads. The constructor registers for download, package and
 * upgrade-list messages, then starts LoadAppsTask and UpgradeCheckTask on workers; LoadAppsTask
 * calls buildUpgradeLists off the main thread, and RefreshRunnable then rebinds the adapter and
 * updates visibility and the count. Button clicks move items between upgradeItems and
 * ignoredItems, keep itemsByPackage and the stored upgradable JSON in step, and hand upgrades to
 * UpgradeTask on a worker. onMessage changes the same lists as downloads start or cancel and
 * packages change, and every message ends with a visibility update.
 */
package cn.brivovia.gamemanager.system.page;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.message.Message;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageListener;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.animation.ExpandAnimation;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.system.pojo.NewGamePkgInfo;
import cn.brivovia.gameqq.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 游戏升级面板
 */
public class UpgradePage extends BasePage implements View.OnClickListener, ExpandableListView.OnChildClickListener, MessageListener {

    /**
     * 升级的应用数目Key
     */
    private static String ALL_SIZE_KEY = "allSize";
    /**
     * This preference holds a JSON object keyed by package name, with each value that package's
     * upgrade entry; buildUpgradeLists reads it, and the install and uninstall handlers write it
     * back with the package removed.
     */
    static final String PREF_UPGRADABLE_APPS = "pref_upgradable_apps";
    /**
     * UpgradeTask reads this flag to choose the statistics key for an upgrade click, and it
     * appends the id stored under the next key, defaulting to 0.
     */
    static final String PREF_KEY_FROM_NOTIFICTIONS_UPGRADE = "pref_key_from_notifictions_upgrade";
    static final String PREF_KEY_FROM_NOTIFICTIONS_ID = "pref_key_from_notifictions_id";

    /**
     * 适配器使用的数据
     */
    List appGroups;

    /**
     * 游戏已安装的标志
     */
    private boolean installedLoaded;

    /**
     * 升级游戏包名与升级列表中某项
     */
    private Map<String, UpgradeItem> itemsByPackage = new HashMap<String, UpgradeItem>();

    /**
     * 升级列表
     */
    private List<UpgradeItem> upgradeItems = new ArrayList<UpgradeItem>();

    /**
     * 已忽略的列表
     */
    private List<UpgradeItem> ignoredItems = new ArrayList<UpgradeItem>();

    /**
     * 已忽略的应用包名
     */
    private JSONObject ignoredApps = new JSONObject();

    /**
     * 升级适配器
     */
    UpgradeListAdapter adapter;

    /**
     * 保存的可升级应用数据
     */
    private JSONObject upgradableApps;

    /**
     * 已发生下载事件的记录
     */
    JSONObject downloadRecords = new JSONObject();

    int initialMargin = -50;

    /**
     * 空列表提示
     */
    private View emptyNotice;

    /**
     * 升级列表
     */
    private ExpandableListView listView;

    /**
     * 一键全部升级
     */
    private View upgradeAllButton;

    /**
     * 字符常量
     */
    String ignoreText;
    /**
     * onClick tells an upgrade press from an unignore press only by comparing the button's text
     * with upgradeText and ignoreText, so rows must show exactly these strings.
     */
    private String upgradeText;
    private String updatingText;
    private String cancelText;

    /**
     * 获取App信息
     */
    PackageManager packageManager = hostContext.getPackageManager();
    private DataManager dataManager;

    /**
     * Duration of the description expand animation in onChildClick; the upgrade-all button uses a
     * fixed 200 instead.
     */
    private int animDuration = 100;

    /**
     * 资源，用于字符常量
     */
    Resources resources;

    public UpgradePage(Context context) {
        super(context, R.layout.main_my_games_upgrade_page);

        dataManager = hostContext.getDataManager();

        resources = context.getResources();

        ignoreText = resources.getString(R.string.ignore_cancel);
        upgradeText = resources.getString(R.string.upgrade);
        updatingText = resources.getString(R.string.updating);
        cancelText = resources.getString(R.string.ignore_cancel);

        emptyNotice = findView(R.id.tvEmptyListNotice);
        listView = (ExpandableListView) findView(R.id.lvUpgradeList);
        listView.setLongClickable(true);

        upgradeAllButton = findView(R.id.btnUpgradeAll);
        upgradeAllButton.setOnClickListener(this);

        // Each type registered here is handled in onMessage; MY_GAMES_UPGRADABLE_APP_COUNT gets
        // nothing beyond the visibility update that follows every message.
        messageCenter.register(MessageType.MY_GAMES_UPGRADABLE_APP_COUNT, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK, this);
        messageCenter.register(MessageType.PACKAGE_UNINSTALLED, this);
        messageCenter.register(MessageType.HAS_UPGRADE_APP_LIST, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_CANCEL, this);
        messageCenter.register(MessageType.DELETE_DOWNLOAD_RECORD_COMPLETE, this);
        messageCenter.register(MessageType.PACKAGE_INSTALLED, this);
        messageCenter.register(MessageType.INSTALLED_GAMES_LOADED, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_PENDING, this);
        messageCenter.register(MessageType.DOWNLOAD_EVENT_QUEUE, this);

        // The button starts GONE with bottom margin -96; updateViewVisibility later starts an
        // ExpandAnimation on it when its state should change.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) upgradeAllButton.getLayoutParams();
        params.bottomMargin = -96;
        upgradeAllButton.setVisibility(View.GONE);

        // The list is built on a worker and bound later by RefreshRunnable, so adapter stays null
        // until that first bind finishes.
        loadUpgradeList();
        AppExecutor.runOnWorker(new UpgradeCheckTask());
    }

    @Override
    public void onShow() {
        super.onShow();
        // Each time the page is shown, the list scrolls back to its first row.
        listView.setSelection(0);
    }

    /**
     * Called from the constructor and on HAS_UPGRADE_APP_LIST and INSTALLED_GAMES_LOADED; each
     * call queues a full rebuild and rebind, and the synchronized build keeps overlapping tasks
     * from running at once.
     */
    private void loadUpgradeList() {
        AppExecutor.runOnWorker(new LoadAppsTask(this));
    }

    /**
     * Build upgrade list data in a background thread. This can be slow since it access db.
     */
    synchronized void buildUpgradeLists() {
        // New lists are filled here while the main thread keeps using the old ones; they take the
        // fields' place when the build ends, and appGroups refers to them only once bindAdapter
        // runs again.
        List<UpgradeItem> upgradeItems = new ArrayList<UpgradeItem>();
        List<UpgradeItem> ignoredItems = new ArrayList<UpgradeItem>();
        Map<String, UpgradeItem> itemsByPackage = new HashMap<String, UpgradeItem>();
        // The build starts from the current JSON, so an early return writes the same object back
        // in the finally block.
        JSONObject upgradableApps = this.upgradableApps;

        // When this preference is null or empty the build returns at the check below, and the
        // finally block installs empty lists, so ignored games are not shown either.
        final String upgradePkgs = hostContext.getPreferences().getString(PREF_UPGRADABLE_APPS, null);

        JSONObject ignored;
        try {
            // These are the ignored package names: ignoreItem stores them with saveIgnoredPackage and
            // unignoreItem removes them with deleteIgnoredPackage.
            List<String> ignoredItemIds = dataManager.getIgnoredPackages();
            ignored = new JSONObject();
            if (ignoredItemIds != null && ignoredItemIds.size() > 0) {
                // The loop order has no effect, because only membership in this lookup object is
                // checked below.
                for (int i = ignoredItemIds.size() - 1; i > -1; i--) {
                    String item = ignoredItemIds.get(i);
                    ignored.put(item, item);
                }
            }

            Map<String, InstalledGameInfo> installedGames = hostContext.getInstalledGameManager().getInstalledGames();
            // A null map ends the build with empty lists; installedLoaded stays false, so a later
            // INSTALLED_GAMES_LOADED message starts another build.
            if (installedGames == null) {
                return;
            }

            // This class sets installedLoaded only here and never clears it, so the first build
            // that sees games turns off the INSTALLED_GAMES_LOADED rebuild.
            if (installedGames.size() > 0) {
                installedLoaded = true;
            }

            if (upgradePkgs == null || "".equals(upgradePkgs)) {
                return;
            }

            List<DownloadRecord> records = dataManager.getDownloadRecords();

            // downloadRecords is keyed by package name, so when two records share a package the
            // later one in the list is the one an item gets.
            for (int i = 0; i < records.size(); i++) {
                DownloadRecord record = records.get(i);
                downloadRecords.put(record.pkgName, record);
            }

            // A malformed preference throws JSONException here; it is caught below, and the
            // finally block installs the lists as they stand, which at this point are empty.
            upgradableApps = new JSONObject(upgradePkgs);

            Iterator<String> it = upgradableApps.keys();
            while (it.hasNext()) {
                String packageName = it.next();

                // Packages with upgrade data that are not installed are skipped. If an entry is
                // not a JSON object, getJSONObject throws and the rest of the loop is skipped, so
                // the lists stay partly filled. parsePkgInfo returns null when a field is missing.
                if (installedGames.containsKey(packageName)) {
                    InstalledGameInfo info = installedGames.get(packageName);
                    JSONObject pkgInfo = upgradableApps.getJSONObject(packageName);
                    info.pkgInfo = parsePkgInfo(pkgInfo, packageName);
                    UpgradeItem item = new UpgradeItem(this, info, null);
                    item.groupState = new ListGroupState(this, (byte) 0);

                    // isNull is true both for an absent key and for JSON null, so an item without
                    // a record keeps downloadRecord null.
                    if (!downloadRecords.isNull(packageName)) {
                        item.downloadRecord = (DownloadRecord) downloadRecords.get(packageName);
                    }
                    // itemsByPackage holds only upgradable items, and the message handlers find
                    // rows through it, so ignored games get no download updates.
                    if (!ignored.has(packageName)) {
                        upgradeItems.add(item);

                        itemsByPackage.put(packageName, item);
                    }
                }
            }

            // Ignored packages are listed only while installed, in the order getIgnoredPackages
            // returned them, whether or not they have upgrade data.
            if (ignoredItemIds != null && ignoredItemIds.size() > 0) {
                for (int i = 0; i < ignoredItemIds.size(); i++) {
                    String pkgName = ignoredItemIds.get(i);
                    if (installedGames.containsKey(pkgName)) {
                        InstalledGameInfo info = installedGames.get(pkgName);
                        UpgradeItem item = new UpgradeItem(this, info, null);
                        item.groupState = new ListGroupState(this, (byte) 0);

                        ignoredItems.add(item);
                    }
                }
            }


        } catch (JSONException e) {
            e.printStackTrace();
        } finally {
            // The finally block runs on every return and exception path: an early exit installs
            // empty lists, and a failed parse installs whatever items were added before it.
            this.upgradeItems = upgradeItems;
            this.ignoredItems = ignoredItems;
            this.itemsByPackage = itemsByPackage;
            this.upgradableApps = upgradableApps;
        }
    }

    /**
     * Turns one stored entry into NewGamePkgInfo. totalSize adds each data package's fileSize to
     * the apk size; for example, size 100 with data files of 20 and 30 gives 150. A missing or
     * wrongly typed field leaves ret null.
     */
    private NewGamePkgInfo parsePkgInfo(JSONObject pkgInfo, String packageName) {
        NewGamePkgInfo ret = null;
        try {
            long size = pkgInfo.getLong("size");
            long totalSize = size;
            if (pkgInfo.has("dataPkgsField")) {
                JSONArray data = pkgInfo.getJSONArray("dataPkgsField");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject dPkg = data.getJSONObject(i);
                    totalSize += dPkg.getLong("fileSize");
                }
            }
            ret = new NewGamePkgInfo(packageName, pkgInfo.getString("versionName"), pkgInfo
                .getString("description"), size, pkgInfo.getInt("gameId"), pkgInfo, totalSize);
        } catch (JSONException e) {
        }
        return ret;
    }

    /**
     * The count sent is upgradeItems.size() only, so ignored games are never counted in it.
     */
    final void updateUpgradeCount() {
        messageCenter.send(MessageType.UPDATE_UPGRADE_APP_COUNT, upgradeItems.size(), MessageCenter.MODE_UI);
        updateViewVisibility();
    }

    /**
     * The upgrade-all button should show when at least one upgradable item has no record or a
     * record with status 2. For example, items with statuses 1 and 3 hide it, while adding one
     * item with no record shows it. The empty notice shows only when both groups are empty.
     */
    final void updateViewVisibility() {
        // check whether any item still needs upgrading
        boolean isDownloadingEmpty = true;
        for (UpgradeItem item : upgradeItems) {
            if (item.downloadRecord != null && item.downloadRecord.status == 2) {
                isDownloadingEmpty = false;
                break;
            } else if (item.downloadRecord == null) {
                isDownloadingEmpty = false;
                break;
            }
        }

        if (upgradeItems.size() == 0 && ignoredItems.size() == 0) {
            emptyNotice.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyNotice.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

        if (isDownloadingEmpty) {
            if (upgradeAllButton.getVisibility() == View.VISIBLE) {
                // The button is hidden first and then animated. This runs only while the button is
                // visible, so repeated calls do nothing.
                upgradeAllButton.setVisibility(View.GONE);
                ExpandAnimation anim = new ExpandAnimation(
                    upgradeAllButton, 200);
                upgradeAllButton.startAnimation(anim);
            }
        } else {
            // No visibility is set on this path; only the animation is started, and only while the
            // button is GONE.
            if (upgradeAllButton.getVisibility() == View.GONE) {
                ExpandAnimation anim = new ExpandAnimation(
                    upgradeAllButton, 200);
                upgradeAllButton.startAnimation(anim);
            }
        }
    }

    @Override
    public void onMessage(Message message) {
        switch (message.type) {
            // Registered, but handled only by the visibility update after the switch.
            case MY_GAMES_UPGRADABLE_APP_COUNT:
                break;

            case HAS_UPGRADE_APP_LIST:
                loadUpgradeList();

                break;
            case PACKAGE_INSTALLED: {
                // The installed message carries a Bundle, while the uninstalled one carries the
                // InstalledGameInfo itself. Both drop a matching upgradable item and save the
                // smaller JSON, so a rebuild will not list the package again.
                Bundle data = (Bundle) message.data;
                InstalledGameInfo info = data.getParcelable("installed_game_info");

                UpgradeItem item = itemsByPackage.get(info.packageInfo.packageName);
                if (item != null) {
                    itemsByPackage.remove(info.packageInfo.packageName);
                    upgradeItems.remove(item);
                    adapter.notifyDataSetChanged();

                    String packageName = info.packageInfo.packageName;
                    upgradableApps.remove(packageName);
                    SharedPreferences sp = hostContext.getPreferences();
                    // commit writes synchronously on this thread, so the saved JSON already
                    // matches the lists when a later build reads it.
                    sp.edit().putString(PREF_UPGRADABLE_APPS, upgradableApps.toString()).commit();
                }

                // This runs even when no item matched, so the count is resent on every install.
                updateUpgradeCount();
            }
            break;
            case PACKAGE_UNINSTALLED: {
                InstalledGameInfo info = (InstalledGameInfo) message.data;
                UpgradeItem item = itemsByPackage.get(info.packageInfo.packageName);

                if (item != null) {
                    itemsByPackage.remove(info.packageInfo.packageName);
                    upgradeItems.remove(item);
                    adapter.notifyDataSetChanged();

                    String packageName = info.packageInfo.packageName;
                    upgradableApps.remove(packageName);
                    SharedPreferences sp = hostContext.getPreferences();
                    sp.edit().putString(PREF_UPGRADABLE_APPS, upgradableApps.toString()).commit();
                }

                updateUpgradeCount();
            }
            break;

            case DOWNLOAD_EVENT_CANCEL:
                clearDownloadState((DownloadRecord) message.data);
                break;
            case DELETE_DOWNLOAD_RECORD_COMPLETE:
                // The data is the number of records left (DeleteCleanupTask), so the rows whose
                // record is gone are found in the table.
                for (UpgradeItem upgradeItem : upgradeItems) {
                    if (upgradeItem.downloadRecord != null
                            && dataManager.getDownloadRecordById(upgradeItem.downloadRecord.id) == null) {
                        clearDownloadState(upgradeItem.downloadRecord);
                    }
                }
                break;
            case INSTALLED_GAMES_LOADED:
                // Rebuilt on a worker and rebound by RefreshRunnable; the server is asked again
                // for the games now known.
                if (!installedLoaded) {
                    loadUpgradeList();
                    AppExecutor.runOnWorker(new UpgradeCheckTask());
                }
                break;

            case DOWNLOAD_EVENT_NEW_DOWNLOAD_TASK:
            case DOWNLOAD_EVENT_PENDING: {
                // A new or pending download attaches its record to the matching upgradable row and
                // sets status 1 on the same object the message carried.
                final DownloadRecord record = (DownloadRecord) message.data;
                UpgradeItem item = itemsByPackage.get(record.pkgName);
                if (item != null) {
                    item.downloadRecord = record;
                    // force pending state
                    item.downloadRecord.status = 1;
                }
            }
            break;
            case DOWNLOAD_EVENT_QUEUE: {
                // Handled the same way as the new and pending cases above.
                final DownloadRecord record = (DownloadRecord) message.data;
                UpgradeItem item = itemsByPackage.get(record.pkgName);
                if (item != null) {
                    item.downloadRecord = record;
                    item.downloadRecord.status = 1;
                }
            }
            break;
            default:
                break;
        }

        // Runs after every message, including messages for packages not in the list.
        updateViewVisibility();
    }

    /**
     * Detaches the record from the matching upgradable row, so the row shows its plain upgrade
     * state again; ignored rows are not in itemsByPackage, so they are left alone.
     */
    private void clearDownloadState(DownloadRecord r) {
        if (itemsByPackage.containsKey(r.pkgName)) {
            UpgradeItem item = itemsByPackage.get(r.pkgName);
            if (item != null) {
                item.downloadRecord = null;
            }
        }

        // adapter is null until the first bind, and in that case the refresh is skipped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Bind upgrade list data and ui in ui thread
     */
    public void bindAdapter() {
        // A new group list is made on each call so it points at the lists from the last build.
        // Group 0 is upgradable and group 1 is ignored, and onChildClick relies on that order.
        appGroups = new ArrayList();
        appGroups.add(upgradeItems);
        appGroups.add(ignoredItems);
        // The adapter and listeners are set only on the first bind; later binds just replace
        // appGroups.
        if (adapter == null) {
            adapter = new UpgradeListAdapter(this);
            listView.setAdapter(adapter);
            listView.setOnChildClickListener(this);
            listView.setOnGroupClickListener(new GroupClickBlocker(this));

            // Both groups are expanded once, and GroupClickBlocker keeps header clicks from
            // collapsing them.
            for (int i = 0; i < appGroups.size(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    /**
     * 点击时，首先查看是哪个控件，然后处理
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnUpgrade:

                // Each row keeps its UpgradeViewHolder as the button's tag, and childPosition
                // indexes whichever list the button's text selects.
                UpgradeViewHolder holder = (UpgradeViewHolder) v.getTag();
                int position = holder.childPosition;
                Button button = ((Button) v);
                String text = button.getText().toString();

                // Upgrade text indexes upgradeItems and ignore text indexes ignoredItems; any
                // other text, such as the updating label, only leads to the visibility update.
                if (text.equals(upgradeText)) {
                    UpgradeItem item = upgradeItems.get(position);
                    // true marks a single upgrade from the row; upgradeAll passes false.
                    startUpgrade(item, button, holder, true);
                    statistics.countKey("btn_upgrade`wdyx_kgxyx`" + item.gameInfo.gameId + "`");

                } else if (text.equals(ignoreText)) {
                    UpgradeItem item = ignoredItems.get(position);
                    unignoreItem(holder, item);
                    statistics.countKey("btn_unignore`wdyx_kgxyx`" + item.gameInfo.gameId + "`");
                }

                updateViewVisibility();
                break;

            case R.id.btnIgnoreUpgrade:
                UpgradeViewHolder ignoreHolder = (UpgradeViewHolder) v.getTag();
                int ignorePosition = ignoreHolder.childPosition;

                // A position outside upgradeItems is ignored instead of throwing.
                if (ignorePosition < upgradeItems.size()) {
                    UpgradeItem item = upgradeItems.get(ignorePosition);
                    ignoreItem(ignoreHolder, item);
                    statistics.countKey("btn_ignore`wdyx_kgxyx`" + item.gameInfo.gameId + "`");
                }
                break;

            case R.id.btnUpgradeAll:
                upgradeAll();
                // upgradeAll does not change the list, so this size is the number of items it
                // looked at.
                statistics.countKey("btn_upgradeall`wdyx_kgxyx`" + upgradeItems.size() + "`");
                break;
            default:
                break;
        }
    }

    /**
     * 升级全部，要根据数据下载状态工作
     */
    private void upgradeAll() {
        for (int i = 0; i < upgradeItems.size(); i++) {
            UpgradeItem item = upgradeItems.get(i);
            // Items whose record has status 3 or 1 are skipped. Items with no record get a new
            // download, and the rest are resumed; for example, records null, status 2 and status 1
            // give start, resume and skip.
            if (item.downloadRecord == null || (item.downloadRecord != null && item.downloadRecord.status != 3 && item.downloadRecord.status != 1)) {

                // getChildAt counts only attached views, so item i's flat position is taken less
                // the first visible one; row is null if it has not been rendered.
                LinearLayout row = (LinearLayout) listView.getChildAt(listView.getFlatListPosition(
                        ExpandableListView.getPackedPositionForChild(0, i)) - listView.getFirstVisiblePosition());
                Button btn = null;
                UpgradeViewHolder holder = null;
                // When no row is rendered, btn and holder stay null, and UpgradeDoneRunnable then
                // skips the row update.
                if (row != null) {
                    btn = (Button) row.findViewById(R.id.btnUpgrade);
                    holder = (UpgradeViewHolder) row.getTag();
                }

                if (item.downloadRecord == null) {
                    startUpgrade(item, btn, holder, false);
                    statistics.countKey("btn_upgrade`wdyx_kgxyx`" + item.gameInfo.gameId + "`");
                } else {
                    DownloadRecord record = item.downloadRecord;
                    // Resuming needs only the game id and package name from the stored record, and
                    // only fresh starts are counted.
                    DownloadLauncher.resumeDownload(record.gameId, record.pkgName);
                }
            }
        }

        // Redraws the rendered rows so they reflect the downloads just started or resumed.
        listView.invalidateViews();
    }

    /**
     * 使用线程处理下载升级任务
     */
    private void startUpgrade(UpgradeItem item, Button button, UpgradeViewHolder holder, boolean upgrade) {
        AppExecutor.runOnWorker(new UpgradeTask(this, item, upgrade, holder, button));
    }

    /**
     * UI界面切换成更新状态
     */
    void showUpgradingState(UpgradeViewHolder holder, Button button) {
        // Delegates to setRowUpgrading, which changes the holder's own upgradeButton.
        setRowUpgrading(holder, true);
    }

    /**
     * 设置Item行的更新状态-是，或者否
     */
    private void setRowUpgrading(UpgradeViewHolder holder, boolean upgrading) {
        // While upgrading, the version and size details give way to the updating label, and the
        // button is disabled; onClick would ignore its updating text in any case.
        if (upgrading) {
            holder.newVersionView.setVisibility(View.GONE);
            holder.titleNewView.setVisibility(View.GONE);
            holder.titleNowView.setVisibility(View.GONE);
            holder.currentVersionView.setVisibility(View.GONE);
            holder.fileLengthView.setVisibility(View.GONE);
            holder.intervalView.setVisibility(View.GONE);
            holder.updatingView.setVisibility(View.VISIBLE);
            holder.upgradeButton.setText(updatingText);
            holder.upgradeButton.setEnabled(false);
        } else {
            holder.newVersionView.setVisibility(View.VISIBLE);
            holder.titleNewView.setVisibility(View.VISIBLE);
            holder.titleNowView.setVisibility(View.VISIBLE);
            holder.currentVersionView.setVisibility(View.VISIBLE);
            holder.fileLengthView.setVisibility(View.VISIBLE);
            holder.intervalView.setVisibility(View.VISIBLE);
            holder.updatingView.setVisibility(View.GONE);
            holder.upgradeButton.setText(upgradeText);
            holder.upgradeButton.setEnabled(true);
        }
    }

    /**
     * 根据数据下载状态重新设计UI外观
     */
    void bindDownloadState(DownloadRecord record, UpgradeViewHolder holder, int position) {
        // For position 0 only whether a record exists matters: any record, status 3 included,
        // shows the upgrading state with ignore disabled, and no record restores the normal row.
        // Any other position gets cancelText on a visible button, and only the second branch
        // enables it.
        if (record != null && record.status != 3) {
            // currently being downloaded, pending, paused.
            if (position == 0) {
                setRowUpgrading(holder, true);
                holder.ignoreButton.setEnabled(false);
            } else {
                holder.upgradeButton.setText(cancelText);
                holder.upgradeButton.setVisibility(View.VISIBLE);
            }
        } else {
            // not downloaded or downloaded, not installed.
            if (position == 0) {
                if (record != null) {
                    setRowUpgrading(holder, true);
                    holder.ignoreButton.setEnabled(false);
                } else {
                    setRowUpgrading(holder, false);
                    holder.ignoreButton.setEnabled(true);
                }
            } else {
                holder.upgradeButton.setText(cancelText);
                holder.upgradeButton.setVisibility(View.VISIBLE);
                holder.upgradeButton.setEnabled(true);
            }
        }

    }

    /**
     * 构建下载任务所需的游戏信息
     */
    JSONObject buildGameInfoJson(JSONObject pkgInfo, String packageName, String gameName) {
        // Returns {"gameInfo": {"base": {...}, "pkg": {"apk": {...}, "data": [...]}}}. iconUrl is
        // required: if it is missing, the JSONException is caught and null is returned. Other
        // fields are copied only when present, some under new names, such as appUrl to downloadUrl
        // and packageId to pkgId.
        JSONObject ret = null;

        try {
            JSONObject ginfo = new JSONObject();
            JSONObject gmbase = new JSONObject();
            JSONObject info = new JSONObject();
            JSONObject apkpkg = new JSONObject();
            JSONObject apk = new JSONObject();

            gmbase.put("gameIcon", pkgInfo.getString("iconUrl"));
            gmbase.put("gameName", gameName);
            apk.put("pkgName", packageName);
            apkpkg.put("apk", apk);

            // base and pkg are put before they are filled; put stores the object reference, so
            // fields added later still appear in the result.
            ginfo.put("base", gmbase);
            ginfo.put("pkg", apkpkg);

            if (pkgInfo.has("gameId")) {
                int gameId = pkgInfo.getInt("gameId");
                gmbase.put("gameId", gameId);
            }
            if (pkgInfo.has("gameType")) {
                // A gameType of 0 becomes isSimple true, and any other value becomes false.
                boolean isSimple = pkgInfo.getInt("gameType") == 0 ? true : false;
                gmbase.put("isSimple", isSimple);
            }

            if (pkgInfo.has("category")) {
                gmbase.put("category", pkgInfo.getString("category"));
            }

            if (pkgInfo.has("packageId")) {
                apk.put("pkgId", pkgInfo.get("packageId"));
            }
            if (pkgInfo.has("appUrl")) {
                apk.put("downloadUrl", pkgInfo.getString("appUrl"));
            }
            if (pkgInfo.has("size")) {
                // size is copied as a string, while data package sizes stay numbers.
                apk.put("fileSize", pkgInfo.getString("size"));
            }
            if (pkgInfo.has("versionCode")) {
                apk.put("versionCode", pkgInfo.getInt("versionCode"));
            }
            if (pkgInfo.has("versionName")) {
                apk.put("versionName", pkgInfo.getString("versionName"));
            }
            if (pkgInfo.has("lowVer")) {
                apk.put("lowVer", pkgInfo.getString("lowVer"));
            }
            if (pkgInfo.has("highVer")) {
                apk.put("highVer", pkgInfo.getString("highVer"));
            }
            if (pkgInfo.has("targetVer")) {
                apk.put("targetVer", pkgInfo.getString("targetVer"));
            }

            if (pkgInfo.has("dataPkgsField")) {
                JSONArray data = pkgInfo.getJSONArray("dataPkgsField");
                int count = data != null ? data.length() : 0;
                JSONArray dps = new JSONArray();
                apkpkg.put("data", dps);
                // Each data package must have id, downUrl, datapkgInstallPath and fileSize; one
                // missing field makes the whole method return null.
                for (int j = 0; j < count; j++) {
                    JSONObject dPkg = data.getJSONObject(j);
                    JSONObject pkg = new JSONObject();
                    pkg.put("pkgId", dPkg.getInt("id"));
                    pkg.put("downloadUrl", dPkg.getString("downUrl"));
                    pkg.put("extractPath", dPkg.getString("datapkgInstallPath"));
                    pkg.put("fileSize", dPkg.getLong("fileSize"));
                    dps.put(pkg);
                }
            }

            Logger.debug("initDownloadRecord:" + ginfo.toString());
            // put returns info itself, so ret is the outer wrapper.
            ret = info.put("gameInfo", ginfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;

    }

    void setGrayIcon(final ImageView icon, final Drawable drawable) {
        // The worker hop does no work of its own; GrayscaleRunnable applies the filter on the main
        // thread.
        AppExecutor.runOnWorker(new IconGrayTask(this, drawable, icon));
    }

    private void unignoreItem(UpgradeViewHolder holder, UpgradeItem item) {
        String packageName = item.gameInfo.packageInfo.packageName;

        // The stored ignore entry is deleted first, so the next build lists the package as
        // upgradable if it has upgrade data.
        dataManager.deleteIgnoredPackage(packageName);

        // The item is removed by the clicked row's position, which must match ignoredItems' order.
        ignoredItems.remove(holder.childPosition);
        // Only packages with saved upgrade data move back to the end of the upgradable group; the
        // others leave both groups.
        if (upgradableApps != null && upgradableApps.has(packageName)) {
            if (ignoredApps.has(packageName)) {
                item.downloadRecord = null;
                ignoredApps.remove(packageName);
            }
            itemsByPackage.put(packageName, item);

            upgradeItems.add(item);
        }

        adapter.notifyDataSetChanged();

        updateUpgradeCount();
    }


    @SuppressLint("ResourceAsColor")
    private void ignoreItem(UpgradeViewHolder holder, UpgradeItem item) {
        // The item is removed from upgradeItems by row position and from itemsByPackage by name,
        // so message handlers stop finding it. It then goes to the top of the ignored group with
        // its downloadRecord unchanged.
        String packageName = item.gameInfo.packageInfo.packageName;
        hostContext.getDataManager().saveIgnoredPackage(packageName);

        upgradeItems.remove(holder.childPosition);
        itemsByPackage.remove(packageName);

        ignoredItems.add(0, item);
        adapter.notifyDataSetChanged();

        updateUpgradeCount();
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        UpgradeViewHolder holder = (UpgradeViewHolder) v.getTag();

        if (groupPosition == 0) {
            List group = (List) appGroups.get(groupPosition);
            final UpgradeItem item = (UpgradeItem) group.get(childPosition);
            if (item.groupState != null) {
                item.groupState.expanded = !item.groupState.expanded;
                View descLayout = holder.upgradeDescLayout;
                ExpandAnimation anim = new ExpandAnimation(descLayout, animDuration);
                descLayout.startAnimation(anim);
            }
        }

        // Every child click is counted, rows in the ignored group included.
        List group = (List) appGroups.get(groupPosition);
        final UpgradeItem item = (UpgradeItem) group.get(childPosition);
        statistics.countKey("btn_clickgamerow`wdyx_kgxyx`" + item.gameInfo.gameId + "`");

        return false;
    }
}
