/*
 * Lists every APK file found on the device so it can be installed or deleted. The constructor
 * wires the header and edit-bar buttons, then scans storage on a worker thread and posts the rows
 * back to the main thread, where bindList hands them to an AppSelectAdapter that also receives
 * taps and long presses. There are two kinds of row: a package row, and an index row whose hint is
 * its letter alone, so a hint of length 1 marks an index row everywhere here. The edit flag and
 * the checked states, one per position, live in the adapter. The size counters and the delete
 * button are recomputed from them, so every method that uses the adapter must wait until bindList
 * has run.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.brivovia.gamemanager.common.cache.BitmapCache;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.system.monitor.InstalledGameManager;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.GameAppInfo;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.AppInfoLoader;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The APK files on the device (the app's download folder and the external storage), grouped under
 * index rows by first letter. A file can be installed; a long press enters edit mode, in which
 * selected files are deleted.
 */
public class MorePkgsPage extends BasePage implements View.OnClickListener {

    static final Object LIST_LOCK = new Object();
    /** How deep the external storage is searched for APK files. */
    private static final int SCAN_DEPTH = 3;

    ListView listView;
    /**
     * Sum of the sizes of the checked package rows. showBottomBar recomputes it, and hideBottomBar
     * resets it to 0.
     */
    long selectedSize;
    /**
     * Sum of the sizes of all package rows, recomputed by refreshSummary after every bind or
     * delete.
     */
    long totalSize;
    final Resources resources;
    final BitmapCache iconCache;
    final InstalledGameManager gameManager;
    final PackageManager packageManager;
    boolean hideUpgradeDesc = true;
    int itemBottomMargin = 0;
    Button selectAllButton;
    View contentLayout;
    boolean isAnimating;

    private AppSelectAdapter adapter;
    private final View editActions;
    private final Button deleteButton;
    private final TextView summaryText;
    private final View emptyView;

    public MorePkgsPage(Context context) {
        super(context, R.layout.main_more_pkgs_page);
        resources = context.getResources();
        iconCache = hostContext.getBitmapCache();
        gameManager = hostContext.getInstalledGameManager();
        packageManager = hostContext.getPackageManager();
        ((TextView) findView(R.id.tvHeaderBarTitle)).setText(R.string.native_pkgs_title);
        findView(R.id.btnHeaderBarBack).setOnClickListener(this);
        listView = (ListView) findView(R.id.lvPkgs);
        selectAllButton = (Button) findView(R.id.btnSelectAll);
        selectAllButton.setOnClickListener(this);
        findView(R.id.btnEditDone).setOnClickListener(this);
        deleteButton = (Button) findView(R.id.btnDeletePkgs);
        deleteButton.setOnClickListener(this);
        editActions = findView(R.id.llEditActions);
        contentLayout = findView(R.id.llContent);
        summaryText = (TextView) findView(R.id.tvPkgsSummary);
        emptyView = findView(R.id.tvEmptyListNotice);
        // Scanning walks storage and reads APKs, so it runs off the main thread. Binding touches
        // views, so it is posted back. Until the post runs, adapter is null.
        AppExecutor.runOnWorker(new Runnable() {
            @Override
            public void run() {
                final List<GameAppInfo> items = scanPackages();
                AppExecutor.postToMain(new Runnable() {
                    @Override
                    public void run() {
                        bindList(items);
                    }
                });
            }
        });
    }

    /** The folders searched: the app's APK download folder and the external storage. */
    List<File> getScanRoots() {
        List<File> roots = new ArrayList<File>();
        File apks = AppHelper.getApksDir(hostContext);
        // The download folder may be unavailable and is then skipped. The external storage root is
        // always searched.
        if (apks != null) {
            roots.add(apks);
        }
        roots.add(Environment.getExternalStorageDirectory());
        return roots;
    }

    /** The APK files with their index rows, sorted by AppNameComparator. */
    List<GameAppInfo> scanPackages() {
        List<File> files = new ArrayList<File>();
        // The folders can overlap, for example when the download folder lies inside external
        // storage. Paths are deduplicated here so that no file appears twice.
        Set<String> seen = new HashSet<String>();
        for (File root : getScanRoots()) {
            // With SCAN_DEPTH 3, root/a/b/c/x.apk is found, because directory c is entered with
            // depth 0 and its files are still collected. root/a/b/c/d/x.apk is not found, because
            // no directory is entered at depth 0.
            collectApks(root, SCAN_DEPTH, files, seen);
        }
        List<GameAppInfo> items = new ArrayList<GameAppInfo>();
        Set<String> letters = new HashSet<String>();
        for (File file : files) {
            GameAppInfo info = AppInfoLoader.load(hostContext, file.getAbsolutePath());
            // If the loader cannot read the file, a row is built from the file alone: its path,
            // its name as the title and its length as the size. packageName then stays unset.
            if (info == null) {
                info = new GameAppInfo();
                info.url = file.getAbsolutePath();
                info.sourcePath = info.url;
                info.title = file.getName();
                info.size = file.length();
            }
            String letter = indexLetter(info.title);
            // The package row's hint is the letter followed by the title, so it is never a single
            // character when the title is non-empty.
            info.hint = letter + info.title;
            items.add(info);
            // Set.add is true only the first time a letter appears, so each letter gets one index
            // row. For titles "Alpha", "apple" and "9Lives", the rows are "AAlpha", "Aapple",
            // index "A", "#9Lives" and index "#".
            if (letters.add(letter)) {
                GameAppInfo index = new GameAppInfo();
                index.hint = letter;
                index.title = letter;
                items.add(index);
            }
        }
        Collections.sort(items, new AppNameComparator());
        return items;
    }

    private static void collectApks(File dir, int depth, List<File> out, Set<String> seen) {
        // listFiles returns null for a file that is not a directory or for an unreadable folder. A
        // null dir is treated the same way, so the recursion simply stops.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Directories whose names start with "." are never entered. Directories at depth 0
                // are skipped entirely.
                if (depth > 0 && !child.getName().startsWith(".")) {
                    collectApks(child, depth - 1, out, seen);
                }
            } else if (child.getName().toLowerCase(Locale.US).endsWith(".apk") && seen.add(child.getAbsolutePath())) {
                out.add(child);
            }
        }
    }

    private static String indexLetter(String title) {
        // A null or empty title, a digit, or a letter outside A–Z after upper-casing (for example
        // a Chinese character or 'é') all fall into the "#" group.
        char c = title == null || title.length() == 0 ? '#' : Character.toUpperCase(title.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
    }

    void bindList(List<GameAppInfo> items) {
        adapter = new AppSelectAdapter(this, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(adapter);
        listView.setOnItemLongClickListener(adapter);
        refreshSummary();
    }

    private void refreshSummary() {
        int count = 0;
        totalSize = 0;
        // Index rows are skipped, so the count and totalSize cover package files only. The empty
        // notice shows when no package remains.
        for (Object o : adapter.getItems()) {
            GameAppInfo info = (GameAppInfo) o;
            if (info.hint.length() != 1) {
                count++;
                totalSize += info.size;
            }
        }
        summaryText.setText(context.getString(R.string.native_pkgs_summary, count, IoUtils.formatFileSize(totalSize)));
        emptyView.setVisibility(count == 0 ? View.VISIBLE : View.GONE);
    }

    void showBottomBar() {
        selectedSize = 0;
        int count = 0;
        List states = adapter.getCheckedStates();
        // The loop is bounded by both the row count and the state list, so a shorter state list
        // never causes an out-of-range read. Only states that are exactly Boolean.TRUE count as
        // checked.
        for (int i = 0; i < adapter.getCount() && i < states.size(); i++) {
            GameAppInfo info = (GameAppInfo) adapter.getItem(i);
            if (Boolean.TRUE.equals(states.get(i)) && info.hint.length() != 1) {
                count++;
                selectedSize += info.size;
            }
        }
        deleteButton.setText(context.getString(R.string.native_pkgs_delete, count, IoUtils.formatFileSize(selectedSize)));
        // With no package checked, the delete button is hidden rather than showing 0.
        deleteButton.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    void hideBottomBar() {
        // Only the counter and the button are reset here. The checked states stay in the adapter.
        selectedSize = 0;
        deleteButton.setVisibility(View.GONE);
    }

    void enterEditMode() {
        adapter.setEditMode(true);
    }

    void showEditActions() {
        editActions.setVisibility(View.VISIBLE);
    }

    void exitEditMode() {
        // The checks are cleared before edit mode is turned off. That way the select-all label and
        // the redrawn rows both reflect an empty selection.
        adapter.setAllChecked(false);
        adapter.setEditMode(false);
        adapter.refreshSelectAllText();
        editActions.setVisibility(View.GONE);
        hideBottomBar();
        listView.invalidateViews();
    }

    /** A tap on a package row outside edit mode installs it. */
    void onListItemClick(AdapterView parent, View view, int position) {
        // The position is used as given, without offsetting for any list header.
        install((GameAppInfo) adapter.getItem(position));
    }

    /** Hands the file to MainActivity's installer (USE_SYSTEM_INSTALLER_IN_ACTIVITY). */
    void install(GameAppInfo info) {
        // Calls for a missing row, or for a row without a file path, return without sending
        // anything.
        if (info == null || info.url == null) {
            return;
        }
        DownloadRecord record = new DownloadRecord();
        record.pkgName = info.packageName;
        record.gameName = info.title;
        record.targetPath = info.url;
        Bundle bundle = new Bundle();
        bundle.putParcelable("download_record", record);
        // Every local file is sent with should_check_sign false and is_sign_matched true, whatever
        // its actual signature.
        bundle.putBoolean("should_check_sign", false);
        bundle.putBoolean("is_sign_matched", true);
        messageCenter.send(MessageType.USE_SYSTEM_INSTALLER_IN_ACTIVITY, bundle, MessageCenter.MODE_UI);
    }

    /** Deletes the checked files and their rows, and index rows left without packages. */
    void deleteSelected() {
        List states = adapter.getCheckedStates();
        int deleted = 0;
        // Rows are walked from the end. Removing row i then leaves the positions below it, and
        // their states, unchanged for the rest of the pass.
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            GameAppInfo info = (GameAppInfo) adapter.getItem(i);
            if (info.hint.length() != 1 && i < states.size() && Boolean.TRUE.equals(states.get(i))) {
                new File(info.url).delete();
                // The cached icon is dropped under the key built from -1 and the package name.
                iconCache.remove(IoUtils.buildCacheKey(-1, info.packageName));
                adapter.removeItem(i);
                deleted++;
            }
        }
        // A second backwards pass removes index rows whose letter lost all its packages. An index
        // row directly followed by another index row, or by nothing, is removed. For example, [A,
        // Aapple, B, Bbanana] with Bbanana deleted becomes [A, Aapple].
        for (int i = adapter.getCount() - 1; i >= 0; i--) {
            GameAppInfo info = (GameAppInfo) adapter.getItem(i);
            // For the last row, i + 1 is past the end, and a null result counts as the end of the
            // list.
            GameAppInfo next = (GameAppInfo) adapter.getItem(i + 1);
            if (info.hint.length() == 1 && (next == null || next.hint.length() == 1)) {
                adapter.removeItem(i);
            }
        }
        // Edit mode is left before notifying, so the rows are redrawn with no checks. The summary
        // is then recounted from the remaining rows.
        exitEditMode();
        adapter.notifyDataSetChanged();
        refreshSummary();
        hostContext.showToast(context.getString(R.string.native_deleted, deleted));
    }

    @Override
    public boolean handleBack() {
        // While editing, back only leaves edit mode and is consumed. Before the list is bound,
        // back falls through to the default handling.
        if (adapter != null && adapter.isEditMode()) {
            exitEditMode();
            return true;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnHeaderBarBack:
                messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
                break;
            case R.id.btnItemButton:
                // The button's tag is read as the row position it was drawn for.
                install((GameAppInfo) adapter.getItem((Integer) v.getTag()));
                break;
            case R.id.btnSelectAll:
                // The button toggles between all checked and none checked. The delete bar is shown
                // only when everything ended up checked.
                adapter.setAllChecked(!adapter.isAllSelected());
                adapter.refreshSelectAllText();
                listView.invalidateViews();
                if (adapter.isAllSelected()) {
                    showBottomBar();
                } else {
                    hideBottomBar();
                }
                break;
            case R.id.btnEditDone:
                exitEditMode();
                break;
            case R.id.btnDeletePkgs:
                deleteSelected();
                break;
            default:
                break;
        }
    }
}
