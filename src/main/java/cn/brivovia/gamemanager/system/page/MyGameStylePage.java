/*
 * Groups downloaded games by category for display. loadItems runs on NativeListPage's worker
 * thread: it takes the download records of type 0, keeps one record per gameId with a non-empty
 * category, and collects game names per category in first-seen order. It then sorts the categories
 * by game count, largest first. bindRow shows each category as one row with its count and the
 * joined names, and hides the action button.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.view.View;

import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gameqq.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 我的游戏风格 (PAGE_ID_MYGAME_STYLE_PAGE): the categories of the games the user downloaded (APK
 * download records), each with its games, the category with the most games first.
 */
public class MyGameStylePage extends NativeListPage {

    public MyGameStylePage(Context context) {
        super(context, R.string.native_style_title);
        reload();
    }

    @Override
    protected List<?> loadItems() {
        Map<String, List<String>> byCategory = new LinkedHashMap<String, List<String>>();
        Set<Integer> seen = new HashSet<Integer>();
        for (DownloadRecord record : SpaceManagerPage.recordsOfType(hostContext.getDataManager().getDownloadRecords(), 0)) {
            // The category is checked before seen.add runs, so a record with an empty category
            // does not reserve its gameId. A later record of the same game with a category can
            // still count. After that, the first categorised record wins, even if a later one
            // names another category.
            if (record.category == null || record.category.length() == 0 || !seen.add(record.gameId)) {
                continue;
            }
            List<String> names = byCategory.get(record.category);
            if (names == null) {
                byCategory.put(record.category, names = new ArrayList<String>());
            }
            names.add(record.gameName);
        }
        List<Map.Entry<String, List<String>>> list = new ArrayList<Map.Entry<String, List<String>>>(byCategory.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, List<String>>>() {
            @Override
            public int compare(Map.Entry<String, List<String>> a, Map.Entry<String, List<String>> b) {
                // Sizes are small non-negative counts, so subtracting them cannot overflow.
                // Collections.sort is stable, so categories with equal counts keep their
                // first-seen order.
                return b.getValue().size() - a.getValue().size();
            }
        });
        return list;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bindRow(Object item, Row row) {
        Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) item;
        row.icon.setImageResource(R.drawable.icon_mygame);
        row.title.setText(context.getString(R.string.native_style_count, entry.getKey(), entry.getValue().size()));
        StringBuilder names = new StringBuilder();
        // For records A (RPG), B (RPG) and C (Puzzle), the rows are RPG with 2 and "A, B", then
        // Puzzle with 1 and "C".
        for (String name : entry.getValue()) {
            names.append(names.length() > 0 ? ", " : "").append(name);
        }
        row.info.setText(names);
        row.action.setVisibility(View.GONE);
    }
}
