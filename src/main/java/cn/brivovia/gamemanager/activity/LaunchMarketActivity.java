/*
 * Handles a market-style URI whose host is "details" (id parameter) or "search" (q parameter), and
 * sends the user either to a local page or out to a forum page built from a Google Play URL. Other
 * hosts, a search with no q, and a q starting with "pub:" leave at once, counting a stat key with
 * an error code. In every other case handleIntent stores host, intentUri and queryParam, shows the
 * spinner, and runs a MarketQueryTask on a worker. handleQueryResult branches on the count in a
 * QueryResult from one of the two query methods, and may start a GameDetailTask that uses
 * checkPackageRegistered and the open-page methods. Those fields are shared state that
 * handleQueryResult reads back later.
 */
package cn.brivovia.gamemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.brivovia.gamemanager.api.client.ApiResultCode;
import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.base.log.Logger;
import cn.brivovia.gamemanager.base.net.NetworkType;
import cn.brivovia.gamemanager.stat.StatReporter;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.system.page.PageId;
import cn.brivovia.gamemanager.system.pojo.ListItemInfo;
import cn.brivovia.gamemanager.system.service.GameQueryService;
import cn.brivovia.gamemanager.util.Analytics;
import cn.brivovia.gamemanager.util.AppHelper;
import cn.brivovia.gamemanager.util.IoUtils;
import cn.brivovia.gameqq.R;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchMarketActivity extends Activity implements View.OnClickListener {

    /**
     * Host of the last handled URI; handleQueryResult reuses it with intentUri to build the Play
     * URL when nothing is found.
     */
    String host;

    private BrivoViaClientApplication app;
    private Uri intentUri;
    /**
     * The id value for "details" or the q value for "search"; handleQueryResult logs it as pkgName
     * or keyword.
     */
    String queryParam;

    // 统计数据key
    final static String CHOOSE_9GAME_STATS_KEY = "choose9gameresult`yysddy`";
    StatReporter statsTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.blank_loading_page);

        app = BrivoViaClientApplication.getInstance();
        statsTracker = app.getStatReporter();

        netErrorLayout = findViewById(R.id.llNetWorkUnavailableNotice);
        reloadButton = (Button) findViewById(R.id.btnReload);
        spinningWheel = findViewById(R.id.spinningWheel);
        // The error image and text are looked up inside the error layout, so that layout must be
        // found first.
        netErrorImage = (ImageView) netErrorLayout.findViewById(R.id.net_err_img);
        netErrorText = (TextView) netErrorLayout.findViewById(R.id.net_err_text);
        reloadButton.setOnClickListener(this);

        final Intent intent = getIntent();
        // Intent data can be absent; handleIntent then does nothing beyond counting.
        if (intent != null) {
            handleIntent(intent);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent keeps returning the first intent while this one
        // drives the new lookup.
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // Counted for every handled intent, including ones with no URI.
        statsTracker.countKey("btn_choose9game`yysddy``");

        // With a null URI, host and queryParam keep their previous values and no query or redirect
        // happens.
        intentUri = intent.getData();
        boolean goOutside = false;
        if (intentUri != null) {
            host = intentUri.getHost();
            Logger.info("LaunchMarketActivityhost:" + host + " , " + intentUri.getQuery());
            String errorCode = null;
            if ("details".equals(host)) {
                // The id may be null; the lookup starts anyway and the query methods receive
                // whatever queryParam holds.
                queryParam = intentUri.getQueryParameter("id");
                showLoading();
            } else if ("search".equals(host)) {
                queryParam = intentUri.getQueryParameter("q");
                if (queryParam != null) {
                    // For example, q "pub:SomeName" goes outside with error code 6 instead of
                    // querying.
                    goOutside = queryParam.startsWith("pub:");
                    if (goOutside) {
                        errorCode = "6";
                    } else {
                        showLoading();
                    }
                } else {
                    goOutside = true;
                }
            } else {
                // Any host other than details or search is sent straight to the forum page.
                goOutside = true;
            }

            if (goOutside) {
                Analytics.openPage(PageId.PAGE_ID_FORUM, AppHelper.buildGooglePlayUrl(host, intentUri));
                // finish only marks the activity to close, so the stat count below still runs.
                finish();

                if (errorCode == null) {
                    // Code 9 covers an unknown host and a search without q; code 6 is kept for the
                    // "pub:" case.
                    errorCode = "9";
                }
                statsTracker.countKey(CHOOSE_9GAME_STATS_KEY + errorCode + "`");
            }
        }
    }

    private void showLoading() {
        spinningWheel.setVisibility(View.VISIBLE);
        netErrorLayout.setVisibility(View.GONE);
        // Also reached from the reload button, which runs a fresh worker query using the stored
        // queryParam.
        AppExecutor.runOnWorker(new MarketQueryTask(this));
    }

    /**
     * Posts the package name with page 1 and size 2 to the listByPkgName endpoint and fills count
     * from page.total, but only when state.code counts as success. gameId is read only when total
     * is 1 and the list holds exactly one entry. For example, total 1 with list [{game:{id:42}}]
     * gives count 1 and gameId 42. Any exception is logged and the result is returned with
     * whatever was set before it.
     */
    final QueryResult queryGameCountByPkgName(String type, String pkgName) {
        QueryResult result = new QueryResult(this, type);
        result.pkgName = pkgName;
        try {
            // 根据包名搜索结果
            JSONObject data = new JSONObject();
            JSONObject page = new JSONObject();
            data.put("pkgName", pkgName);
            page.put("page", 1);
            page.put("size", 2);
            JSONObject json = ApiUrls.requestApi(data, page, this, "/api/game.search.listByPkgName");
            JSONObject state = null;
            if (json != null && json.has("state")) {
                state = json.getJSONObject("state");
            }
            // A missing state or a non-success code leaves count at the value QueryResult's
            // constructor gave it.
            if (state != null && ApiResultCode.isSuccess(IoUtils.getJsonString(state, "code"))) {
                page = null;
                if (json.has("page")) {
                    page = json.getJSONObject("page");
                }
                if (page != null) {
                    // 返回结果的条目数目
                    result.count = page.getInt("total");
                }
            }
            // 如果结果只有一项，才去取这个唯一的GameId
            if (result.count == 1) {
                // The variable is reused for the reply's data object; it stays null when the reply
                // has none.
                data = null;
                if (json.has("data")) {
                    data = json.getJSONObject("data");
                }
                if (data != null && data.has("list")) {
                    JSONArray array = data.getJSONArray("list");
                    if (array != null && array.length() == 1) {
                        // A list entry without a game object or id throws, and the catch below
                        // leaves gameId unset.
                        result.gameId = array.getJSONObject(0).getJSONObject("game").getInt("id");
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("getGameCountWithPkgName : " + e.toString());
        }
        return result;
    }

    /**
     * Looks up a keyword through the tclient endpoint. The separators and the keyword are
     * URL-encoded, so for keyword abc the query is "?key=104&params=kwds%7Cabc%5Epcount%7C2".
     * count is the first column's total. A missing or malformed reply leaves count as QueryResult set it.
     */
    @SuppressWarnings("deprecation")
    final QueryResult queryGameCountByKeyword(String type, String keyword) {
        QueryResult result = new QueryResult(this, type);
        result.keyword = keyword;
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        // The URL starts from the application's server URL and adds the tclient path and encoded
        // parameters.
        StringBuilder stringBuilder = new StringBuilder(app.getServerUrl());
        // The one-argument URLEncoder.encode is deprecated, which is why the method suppresses
        // that warning.
        String varSeparator = URLEncoder.encode("|");
        String objSeparator = URLEncoder.encode("^");
        stringBuilder.append("/tclient.html");
        stringBuilder.append("?key=104&params=");
        stringBuilder.append("kwds").append(varSeparator).append(URLEncoder.encode(keyword)).append(objSeparator);
        stringBuilder.append("pcount").append(varSeparator).append("2");
        HttpGet request = new HttpGet();
        JSONObject jsonObject = ApiUrls.requestUrl(stringBuilder.toString(), request);
        if (jsonObject != null && jsonObject.has("column_ary")) {
            try {
                JSONArray jsonArray = jsonObject.getJSONArray("column_ary");
                if (jsonArray != null && jsonArray.length() > 0) {
                    JSONObject columnObj = jsonArray.getJSONObject(0);
                    result.count = columnObj.getInt("total");
                }
            } catch (JSONException e) {}
        }
        return result;
    }

    /**
     * Maps the lookup to an action. A null result or count -1 shows the network error. Count 0
     * opens the forum with the Play URL and uses code 5 for details or 8 for search. Count 1 on
     * details loads the local detail. Count 1 on search, or any larger count, opens the local
     * search page and uses code 4 or 7. For example, a keyword search with count 1 falls through
     * to the search page with code 7.
     */
    final void handleQueryResult(QueryResult result) {
        if (result == null) {
            showNetworkError();
        } else {
            String errorCode = null;
            boolean loadLocalDetail = false;
            switch (result.count) {
                case -1:
                    showNetworkError();
                    break;
                case 0:
                    Analytics.openPage(PageId.PAGE_ID_FORUM, AppHelper.buildGooglePlayUrl(host, intentUri));
                    if ("details".equals(result.type)) {
                        errorCode = "5";
                    } else if ("search".equals(result.type)) {
                        errorCode = "8";
                    }
                    finish();
                    break;
                case 1: // 在9游库中查到一条，启动9游的详情页
                        // 只支持查询详情
                    if ("details".equals(result.type)) {
                        loadLocalDetail = true;
                        // This break is reached only for details; a search with count 1 falls
                        // through to default.
                        break;
                    }
                default:
                    // 其他，停在本地的搜索结果页上
                    JSONObject logData = new JSONObject();
                    try {
                        if ("details".equals(result.type)) {
                            logData.put("pkgName", queryParam);
                            errorCode = "4";
                        } else if ("search".equals(result.type)) {
                            logData.put("keyword", queryParam);
                            errorCode = "7";
                        }
                    } catch (JSONException e) {}
                    // If the type is neither details nor search, logData stays empty and no error
                    // code is set.
                    Analytics.openPage("search", logData);
                    finish();
                    break;
            }
            // No stat is counted when the local detail is loaded, or for count -1, since errorCode
            // stays null in both cases.
            if (loadLocalDetail) {
                loadDetailInBackground(result);
            } else if (errorCode != null) {
                statsTracker.countKey(CHOOSE_9GAME_STATS_KEY + errorCode + "`");
            }
        }
    }

    private void loadDetailInBackground(QueryResult result) {
        AppExecutor.runOnWorker(new GameDetailTask(this, result));
    }

    /**
     * Reads the installed package's version code and the channel from its APK, sends a one-item
     * list to GameQueryService, and marks the result registered when the reply has a key equal to
     * the package name. Only NameNotFoundException is caught; it leaves registered at its previous
     * value, which is returned.
     */
    final boolean checkPackageRegistered(QueryResult result) {
        PackageManager manager = getPackageManager();

        try {
            ApplicationInfo applicationInfo = manager.getApplicationInfo(result.pkgName, 0);
            PackageInfo packageInfo = manager.getPackageInfo(result.pkgName, 0);
            ListItemInfo itemInfo = new ListItemInfo();
            itemInfo.setPkgName(result.pkgName);
            itemInfo.setVersionCode(packageInfo.versionCode);
            itemInfo.setGameId(result.gameId);
            itemInfo.setChannel(AppHelper.readChannelFromApk(new File(applicationInfo.sourceDir)));
            ArrayList<ListItemInfo> list = new ArrayList<ListItemInfo>(1);
            list.add(itemInfo);
            JSONObject resultData = GameQueryService.queryGames(list);
            result.registered = resultData != null && resultData.has(result.pkgName);
        } catch (PackageManager.NameNotFoundException e) {}
        return result.registered;
    }

    final void openGameDetailPage(QueryResult result) {
        // A gameId of -1 means no id was found, so the error layout is shown and the activity
        // stays open.
        if (result.gameId == -1) {
            showNetworkError();
        } else {
            try {
                JSONObject obj = new JSONObject();
                obj.put("gameId", result.gameId);
                Analytics.openPage("game_detail", obj);
                // For gameId 42 this counts "detail_game`yysddy`42`".
                statsTracker.countKey("detail_game`yysddy`" + result.gameId + "`");
            } catch (JSONException e) {
                Logger.error("LaunchMarketActivity openGameDetailPage err:" + e);
            }
            // finish runs even when building the JSON fails, since the catch only logs.
            finish();
        }
    }

    final void openMyGameUpgradePage() {
        try {
            JSONObject obj = new JSONObject();
            // Tab index 3 is passed to the mygame page to select that tab.
            obj.put("tabIndex", 3);
            Analytics.openPage("mygame", obj);
        } catch (JSONException e) {
            Logger.error("LaunchMarketActivity openMyGameUpgradePage err:" + e);
        }
        finish();
    }

    /**
     * Created when the instance is constructed and bound to this activity.
     */
    Handler handler = new LaunchMarketHandler(this);

    private View netErrorLayout;
    private ImageView netErrorImage;
    private TextView netErrorText;
    private Button reloadButton;
    private View spinningWheel;

    /**
     * Chooses the no-network image and text when the network type is UNAVAILABLE, and the
     * load-error pair otherwise. It then swaps the spinner for the error layout, which holds the
     * reload button.
     */
    private void showNetworkError() {

        final NetworkType networkType = app.getNetworkType();
        final int img;
        final int txt;

        if (networkType == NetworkType.UNAVAILABLE) {
            img = R.drawable.net;
            txt = R.string.more_packet_network_unavailable_notice;
        } else {
            img = R.drawable.load_err;
            txt = R.string.network_load_err;
        }

        netErrorImage.setBackgroundResource(img);
        netErrorText.setText(txt);

        spinningWheel.setVisibility(View.GONE);
        netErrorLayout.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // Only the reload button is handled; it restarts the query.
        switch (v.getId()) {
            case R.id.btnReload:
                showLoading();
                break;
        }
    }
}
