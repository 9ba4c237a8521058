/*
 * Runs a page's DataApi call off the main thread. It builds the /api path, posts data and page
 * through ApiUrls.requestApi, and returns the outcome to the page's callback. A null server reply
 * becomes a failed answer with a network error message. Otherwise success is judged from the
 * reply's state.code, and the whole reply is passed along as data.
 */
package cn.brivovia.gamemanager.api.request;

import android.webkit.WebView;

import cn.brivovia.gamemanager.api.bridge.BrivoViaClientJSBridge;
import cn.brivovia.gamemanager.api.bridge.JsBridgeHelper;
import cn.brivovia.gamemanager.api.client.ApiResultCode;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.browser.BrowserTab;
import cn.brivovia.gamemanager.thread.AppExecutor;

import org.json.JSONObject;

/**
 * DataApi: a page's request to the server's API, {api: "game.search.listByPkgName" or "/api/...",
 * data: {...}, page?: {...}, callbackId}, answered on a worker by JSBridge.onCallback(callbackId,
 * {result: state.code starts with "200", msg: state.msg, data: the server's whole answer}).
 */
public class DataApiHandler {

    public static void handle(final WebView view, final JSONObject json) {
        AppExecutor.runOnWorker(new Runnable() {
            public void run() {
                // A null callbackId is kept as null rather than turned into an empty string, so
                // the check before sending can skip the answer.
                String callbackId = json.optString("callbackId", null);
                String api = json.optString("api", "");
                // A name such as game.search.listByPkgName becomes /api/game.search.listByPkgName;
                // an api that starts with / is used as given.
                String path = api.startsWith("/") ? api : "/api/" + api;
                JSONObject response = ApiUrls.requestApi(json.optJSONObject("data"), json.optJSONObject("page"),
                        BrivoViaClientApplication.getInstance(), path);
                JSONObject answer;
                if (response == null) {
                    answer = BrivoViaClientJSBridge.genCallbackJson(false, "网络连接失败,请确认后重试", null);
                } else {
                    JSONObject state = response.optJSONObject("state");
                    // A missing state or code gives an empty code, which counts as failure.
                    String code = state != null ? state.optString("code", "") : "";
                    // Uses startsWith rather than equals, so a code such as 2001 also counts as
                    // success.
                    answer = BrivoViaClientJSBridge.genCallbackJson(code.startsWith(ApiResultCode.SUCCESS),
                            state != null ? state.optString("msg", "") : "", response);
                }
                // Without a callbackId the request still runs, but the page gets no answer.
                if (callbackId != null) {
                    JsBridgeHelper.sendJsCallback((BrowserTab) view, callbackId, answer);
                }
            }
        });
    }
}
