/*
 * Feeds an expandable list from owner.appGroups, where each group holds a list of UpgradeItem
 * rows. Group 0 rows get the upgrade label, a list mark and a description that can expand. Rows in
 * any other group get owner.ignoreText on the button, a greyed icon and a description forced shut.
 * Both row buttons send clicks to the owner, with the row's UpgradeViewHolder as their tag so the
 * owner can find the row and its child position.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.system.pojo.InstalledGameInfo;
import cn.brivovia.gamemanager.system.pojo.NewGamePkgInfo;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.util.List;

/**
 * 升级列表
 */
public class UpgradeListAdapter extends BaseExpandableListAdapter {

    /**
     * Supplies the data groups, context, resources, PackageManager, margins and the binding and
     * click helpers used below.
     */
    final UpgradePage owner;

    public UpgradeListAdapter(UpgradePage owner) {
        this.owner = owner;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((List) owner.appGroups.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are just positions and hasStableIds is false, so an id does not follow an item
        // when the lists change.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild,
            View convertView, ViewGroup parent) {
        UpgradeViewHolder holder;

        // A row is inflated once, and its views are cached in an UpgradeViewHolder stored as its
        // tag; recycled rows reuse that holder.
        if (convertView == null) {
            convertView = LayoutInflater.from(owner.context).inflate(
                    R.layout.main_my_games_upgrade_listview_item, null);
            holder = new UpgradeViewHolder(owner);
            holder.icon = (ImageView) convertView.findViewById(R.id.ivAppIcon);
            holder.nameView = (TextView) convertView.findViewById(R.id.tvAppName);
            holder.currentVersionView = (TextView) convertView.findViewById(R.id.tvCurVersion);

            holder.newVersionView = (TextView) convertView.findViewById(R.id.tvNewVersion);
            holder.intervalView = (TextView) convertView.findViewById(R.id.tvInterval);

            holder.fileLengthView = (TextView) convertView.findViewById(R.id.tvFileLength);
            holder.titleNewView = (TextView) convertView.findViewById(R.id.tvTitleNew);
            holder.titleNowView = (TextView) convertView.findViewById(R.id.tvTitleNow);
            holder.upgradeDescLayout = convertView.findViewById(R.id.llUpgradeDesc);
            holder.upgradeDescView = (TextView) convertView.findViewById(R.id.tvUpgradeDesc);
            holder.upgradeButton = (Button) convertView.findViewById(R.id.btnUpgrade);
            holder.upgradeButton.setOnClickListener(owner);
            holder.ignoreButton = (Button) convertView.findViewById(R.id.btnIgnoreUpgrade);
            holder.ignoreButton.setOnClickListener(owner);
            holder.divider = (ImageView) convertView.findViewById(R.id.divider);
            holder.listMark = (ImageView) convertView.findViewById(R.id.listMark);
            holder.updatingView = (TextView) convertView.findViewById(R.id.tvUpdating);

            convertView.setTag(holder);
        } else {
            holder = (UpgradeViewHolder) convertView.getTag();
        }

        // itemView and childPosition are set on every bind, because a recycled holder may now
        // stand for a different row.
        holder.itemView = convertView;
        holder.childPosition = childPosition;
        UpgradeItem appInfo = (UpgradeItem) ((List) owner.appGroups.get(groupPosition)).get(childPosition);

        if (groupPosition == 0) {
            holder.upgradeButton.setText(R.string.upgrade);
            if (appInfo.groupState != null && appInfo.groupState.expanded) {
                holder.upgradeDescLayout.setVisibility(View.VISIBLE);
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.upgradeDescLayout.setVisibility(View.GONE);
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.listMark.setVisibility(View.VISIBLE);
        } else {
            holder.upgradeButton.setText(owner.ignoreText);
            // Rows outside group 0 are forced collapsed, so a row moved there loses its expanded
            // flag.
            appInfo.groupState.expanded = false;
            holder.upgradeDescLayout.setVisibility(View.GONE);
            holder.divider.setVisibility(View.VISIBLE);
            holder.listMark.setVisibility(View.INVISIBLE);
        }

        InstalledGameInfo app = appInfo.gameInfo;
        DownloadRecord downloadRecord = appInfo.downloadRecord;

        if (app != null) {
            PackageInfo packageInfo = app.packageInfo;
            NewGamePkgInfo newPkgInfo = app.pkgInfo;

            // Outside group 0, setGrayIcon gets a new drawable built from the icon's constant
            // state, not the instance set as the background.
            if (groupPosition == 0) {
                holder.icon.setBackgroundDrawable(appInfo.gameInfo.packageInfo.applicationInfo
                        .loadIcon(owner.packageManager));
            } else {
                Drawable drawable = appInfo.gameInfo.packageInfo.applicationInfo
                        .loadIcon(owner.packageManager);
                holder.icon.setBackgroundDrawable(drawable);
                owner.setGrayIcon(holder.icon, drawable.getConstantState().newDrawable());
            }
            // The label is cached only when gameId is not -1. Otherwise it is looked up
            // from the PackageManager on every bind.
            if (appInfo.displayName == null) {
                if (appInfo.gameInfo.gameId != -1) {
                    appInfo.displayName = appInfo.gameInfo.label;
                    holder.nameView.setText(appInfo.displayName);
                } else {
                    holder.nameView
                            .setText(owner.packageManager
                                    .getApplicationLabel(packageInfo.applicationInfo));
                }
            } else {
                holder.nameView.setText(appInfo.displayName);
            }

            // The owner binds the download state and is also given the group index.
            owner.bindDownloadState(downloadRecord, holder, groupPosition);

            // Version names get a V prefix; for example, 2.1 is shown as V2.1.
            holder.currentVersionView.setText("V" + packageInfo.versionName);

            // Without new package info, the version field shows the no-update text, and size,
            // interval and description are cleared so a recycled row shows no old values.
            if (newPkgInfo != null) {

                holder.newVersionView.setText("V" + newPkgInfo.versionName);
                holder.fileLengthView.setText(IoUtils.formatFileSize(newPkgInfo.fileSize));
                holder.intervalView.setText(owner.resources.getText(R.string.upgrade_listview_item_interval));

                // 设置版本描述
                String upgradeDesc = newPkgInfo.updateDesc;
                // An empty update description falls back to a fixed notice text.
                if (upgradeDesc.length() == 0) {
                    holder.upgradeDescView.setText("暂无更新说明");
                } else {
                    holder.upgradeDescView.setText(upgradeDesc);
                }

            } else {
                holder.newVersionView.setText("暂无更新");
                holder.fileLengthView.setText("");
                holder.upgradeDescView.setText("");
                holder.intervalView.setText("");
            }

        }
        // Tags are set on every bind so that a click on a recycled row reaches the holder for the
        // row now shown.
        holder.ignoreButton.setTag(holder);
        holder.upgradeButton.setTag(holder);

        // A row the user expanded (groupState expanded) keeps its description shown at margin 0.
        // Every other bind ends with the description hidden and its bottom margin reset to
        // initialMargin, so a recycled row starts collapsed.
        boolean expanded = appInfo.groupState != null && appInfo.groupState.expanded;
        // This runs after the group branch and decides the description's final visibility. The
        // cast requires the description's parent to be a LinearLayout.
        LinearLayout.LayoutParams descLayoutParams = (LinearLayout.LayoutParams) holder.upgradeDescLayout.getLayoutParams();
        descLayoutParams.bottomMargin = expanded ? 0 : owner.initialMargin;
        holder.upgradeDescLayout.setVisibility(expanded ? View.VISIBLE : View.GONE);

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return ((List) owner.appGroups.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // A group's object is simply its own index.
        return groupPosition;
    }

    @Override
    public int getGroupCount() {
        return owner.appGroups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    /**
     * Group 0's header never shows the ignore-list label. Other groups show it only when they have
     * children; for example, an ignore group with 0 rows hides it.
     */
    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
            ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(owner.context).inflate(
                    R.layout.main_my_games_upgrade_listview_title_item, null);
        }

        if (groupPosition == 0) {
            convertView.findViewById(R.id.tvIgnoreUpgradeList).setVisibility(View.GONE);
        } else {
            if (getChildrenCount(groupPosition) == 0) {
                convertView.findViewById(R.id.tvIgnoreUpgradeList).setVisibility(View.GONE);
            } else {
                convertView.findViewById(R.id.tvIgnoreUpgradeList).setVisibility(View.VISIBLE);
            }
        }
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are selectable so the list passes child clicks on.
        return true;
    }

}
