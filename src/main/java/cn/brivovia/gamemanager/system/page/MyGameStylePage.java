package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.view.View;

import cn.brivovia.gamemanager.system.pojo.CacheEntry;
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
 * 我的游戏风格 (PAGE_ID_MYGAME_STYLE_PAGE): the categories of the user's games, taken from the
 * games downloaded (APK download records) and the favourites, each with its games, the category
 * with the most games first.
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
            add(byCategory, seen, record.gameId, record.category, record.gameName);
        }
        for (Object o : hostContext.getDataManager().getCacheEntries()) {
            CacheEntry entry = (CacheEntry) o;
            add(byCategory, seen, entry.gameId, entry.category, entry.gameName);
        }
        List<Map.Entry<String, List<String>>> list = new ArrayList<Map.Entry<String, List<String>>>(byCategory.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<String, List<String>>>() {
            @Override
            public int compare(Map.Entry<String, List<String>> a, Map.Entry<String, List<String>> b) {
                return b.getValue().size() - a.getValue().size();
            }
        });
        return list;
    }

    private static void add(Map<String, List<String>> byCategory, Set<Integer> seen, int gameId, String category, String name) {
        if (category == null || category.length() == 0 || !seen.add(gameId)) {
            return;
        }
        List<String> names = byCategory.get(category);
        if (names == null) {
            byCategory.put(category, names = new ArrayList<String>());
        }
        names.add(name);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void bindRow(Object item, Row row) {
        Map.Entry<String, List<String>> entry = (Map.Entry<String, List<String>>) item;
        row.icon.setImageResource(R.drawable.icon_mygame);
        row.title.setText(context.getString(R.string.native_style_count, entry.getKey(), entry.getValue().size()));
        StringBuilder names = new StringBuilder();
        for (String name : entry.getValue()) {
            names.append(names.length() > 0 ? ", " : "").append(name);
        }
        row.info.setText(names);
        row.action.setVisibility(View.GONE);
    }
}
