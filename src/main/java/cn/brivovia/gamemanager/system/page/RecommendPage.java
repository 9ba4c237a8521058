/*
 * The constructor reads the saved recommendation array once into games, with a parallel checked
 * list, and feeds both to an inline adapter. Tapping a row flips its flag. Either button pops the
 * page. onPop clears the preference and announces the close.
 */
package cn.brivovia.gamemanager.system.page;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.brivovia.gamemanager.common.download.DownloadLauncher;
import cn.brivovia.gamemanager.common.download.DownloadListener;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 为您推荐 (PAGE_ID_RECOMMEND), laid over the main page at start-up while the preference
 * recommend_jsonarray_data holds games: a JSON array of download objects ({"gameInfo": {key, base,
 * pkg}}, the shape DownloadLauncher takes). All games start checked; "下载选中" downloads the checked
 * ones. Closing (either button or back) consumes the recommendation, so it shows once, and sends
 * RECOMMEND_PAGE_IS_CLOSE.
 */
public class RecommendPage extends BasePage implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Preference key read in the constructor and removed in onPop. It is package-visible, so other
     * page classes can use the same key.
     */
    static final String PREF_RECOMMEND = "recommend_jsonarray_data";

    /**
     * games and checked stay index-aligned: every game added in the constructor adds one TRUE to
     * checked, and getView, onItemClick and onClick read both lists by the same position.
     */
    final List<JSONObject> games = new ArrayList<JSONObject>();
    final List<Boolean> checked = new ArrayList<Boolean>();
    private final BaseAdapter adapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return games.size();
        }

        @Override
        public Object getItem(int position) {
            return games.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // A recycled row keeps its action button hidden, so the button is hidden only when
                // the row is first inflated.
                convertView = LayoutInflater.from(context).inflate(R.layout.native_list_item, parent, false);
                convertView.findViewById(R.id.btnItemAction).setVisibility(View.GONE);
            }
            // gameInfo and base cannot be null here, because the constructor keeps only entries
            // that have both. pkg and its apk may be missing, and then the category is shown in
            // place of a size.
            JSONObject gameInfo = games.get(position).optJSONObject("gameInfo");
            JSONObject base = gameInfo.optJSONObject("base");
            JSONObject apk = gameInfo.optJSONObject("pkg") == null ? null : gameInfo.optJSONObject("pkg").optJSONObject("apk");
            CheckBox box = (CheckBox) convertView.findViewById(R.id.cbItemCheck);
            box.setVisibility(View.VISIBLE);
            // Not clickable, so a tap reaches the list's onItemClick, which owns the state. The
            // box only mirrors checked.
            box.setClickable(false);
            box.setChecked(checked.get(position));
            ((ImageView) convertView.findViewById(R.id.ivItemIcon)).setImageBitmap(AppHelper.loadGameIcon(context,
                    base.optString("gameIcon"), String.valueOf(base.optInt("gameId")), true));
            ((TextView) convertView.findViewById(R.id.tvItemTitle)).setText(base.optString("gameName"));
            ((TextView) convertView.findViewById(R.id.tvItemInfo)).setText(
                    apk == null ? base.optString("category") : IoUtils.formatFileSize(apk.optLong("fileSize")));
            return convertView;
        }
    };

    public RecommendPage(Context context) {
        super(context, R.layout.native_recommend_page);
        pageType = PageType.TYPE_DIALOG;
        try {
            // A missing preference parses as "[]" and gives an empty list. Malformed JSON throws
            // here, before anything is added, and the catch leaves games empty.
            JSONArray array = new JSONArray(hostContext.getPreferences().getString(PREF_RECOMMEND, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject game = array.optJSONObject(i);
                // Skips entries without gameInfo.base, because getView reads base without a null
                // check.
                if (game != null && game.optJSONObject("gameInfo") != null
                        && game.optJSONObject("gameInfo").optJSONObject("base") != null) {
                    games.add(game);
                    checked.add(Boolean.TRUE);
                }
            }
        } catch (Exception e) {
        }
        ListView list = (ListView) findView(R.id.lvNativeList);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        findView(R.id.btnRecommendClose).setOnClickListener(this);
        findView(R.id.btnRecommendDownload).setOnClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flips the flag at the tapped position and redraws so the checkbox follows. Example:
        // three games all checked, tap position 1, and checked becomes [true, false, true].
        checked.set(position, !checked.get(position));
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnRecommendDownload) {
            // Collects the flagged games in list order. Example: for games A, B, C with flags
            // [true, false, true], selected is [A, C]. An empty selection is passed on as it is.
            List<JSONObject> selected = new ArrayList<JSONObject>();
            for (int i = 0; i < games.size(); i++) {
                if (checked.get(i)) {
                    selected.add(games.get(i));
                }
            }
            // The listener does nothing, so the page starts the downloads and closes without
            // waiting on them.
            DownloadLauncher.startDownloadList(selected, new DownloadListener() {
                @Override
                public void onDownloadStarted(JSONObject downloadInfo) {
                }
            });
        }
        // Both buttons reach this line: close only pops, while download pops after handing over
        // the selection.
        messageCenter.send(MessageType.POP_PAGE, null, MessageCenter.MODE_UI);
    }

    @Override
    public void onPop() {
        super.onPop();
        // Runs on every pop, including back, so the saved array is consumed whichever way the page
        // closes. commit writes it before the close message goes out.
        hostContext.getPreferences().edit().remove(PREF_RECOMMEND).commit();
        messageCenter.send(MessageType.RECOMMEND_PAGE_IS_CLOSE, null, MessageCenter.MODE_UI);
    }
}
