/*
 * Checks once, on a worker thread, whether the server has a newer client. run builds the request
 * from the app's base URL and its installed version code. On a positive reply it sends two UI-mode
 * messages through the MessageCenter. check must be called to start a round, since it sets the
 * silent flag that run reads when it decides whether to show toasts.
 */
package cn.brivovia.gamemanager.util;

import android.app.Activity;

import org.json.JSONObject;

import cn.brivovia.gamemanager.api.request.ApiUrls;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.common.message.MessageCenter;
import cn.brivovia.gamemanager.common.message.MessageType;
import cn.brivovia.gamemanager.thread.AppExecutor;

/**
 * Asks the server (/tclient/checkupdate.html) on a worker whether a newer client exists. If so, the
 * side menu is told (HAS_NEW_VERSION) and MainActivity shows the upgrade dialog
 * (SHOW_UPGRADE_MESSAGE_BOX with description, appUrl and force). A check that is not silent tells
 * the user when the client is already the newest.
 */
public class UpdateChecker implements Runnable {
    final Activity activity;
    /**
     * Set by check just before the worker is queued and read in run, so each check call decides
     * whether that round shows toasts.
     */
    private boolean silent;

    public UpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void check(boolean silent) {
        this.silent = silent;
        // The network request runs in run on the worker, never on the caller's thread.
        AppExecutor.runOnWorker(this);
    }

    @Override
    public void run() {
        BrivoViaClientApplication app = BrivoViaClientApplication.getInstance();
        StringBuilder url = ApiUrls.buildUrl(app, "/tclient/checkupdate.html");
        // The server compares the client's versionCode with its newest build, e.g. version_code=12
        // for a client built as 12.
        url.append("&version_code=").append(AppVersionHelper.getVersionCode(app));
        JSONObject reply = ApiUrls.requestUrl(url.toString(), null);
        // A null reply means the request failed; a silent check drops this without telling the
        // user.
        if (reply == null) {
            if (!silent) {
                app.showToast("检查更新失败,请稍后再试");
            }
        } else if (reply.optBoolean("hasNew")) {
            try {
                JSONObject upgrade = new JSONObject();
                upgrade.put("description", reply.optString("description"));
                // getString throws when appUrl is absent, so no message is sent at all, whereas a
                // missing description becomes an empty string and a missing force becomes false.
                upgrade.put("appUrl", reply.getString("appUrl"));
                upgrade.put("force", reply.optBoolean("force"));
                MessageCenter center = app.getMessageCenter();
                // The side-menu flag is sent before the dialog message, and both are sent in UI
                // mode.
                center.send(MessageType.HAS_NEW_VERSION, Boolean.TRUE, MessageCenter.MODE_UI);
                center.send(MessageType.SHOW_UPGRADE_MESSAGE_BOX, upgrade, MessageCenter.MODE_UI);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (!silent) {
            app.showToast("当前已是最新版本");
        }
    }
}
