/*
 * Holds the install-time helpers for the Google framework. postPackageCheck queues a
 * CheckPackageTask on a worker, and that task calls showGsfPrompt when the framework is missing.
 * checkGoogleFramework queues a GoogleFrameworkTask, which fetches game detail, reshapes it with
 * parseGameInfo and starts a download. showGsfPrompt looks up the game id of the matching download
 * record and passes it, with the app label, to PromptGsfActivity and to a stat count.
 */
package cn.brivovia.gamemanager.system.monitor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import cn.brivovia.gamemanager.activity.PromptGsfActivity;
import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.thread.AppExecutor;
import cn.brivovia.gamemanager.system.database.DataManager;
import cn.brivovia.gamemanager.system.pojo.DownloadRecord;
import cn.brivovia.gamemanager.util.PackageUtils;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 安装帮助类
 */
public class GameInstallHelper {

    /**
     * 安装成功之后，进行相关检测
     *
     * @param context     上下文
     * @param packageName 安装成功后的包名
     */
    public static void postPackageCheck(Context context, String packageName) {
        // The check and the later package and database lookups run on a worker, not on the thread
        // that calls this, such as PackageReceiver's onReceive.
        AppExecutor.runOnWorker(new CheckPackageTask(context, packageName));
    }

    /**
     * 显示缺失谷歌框架提示界面
     */
    static void showGsfPrompt(Context context, String packageName) {
        // Nothing happens unless the installed package itself needs the framework; by this point
        // the caller has already found the framework missing.
        if (PackageUtils.requiresGoogleFramework(context, packageName)) {
            // Stays empty when the package info, the apk file or the download record is missing,
            // and the empty id is still sent both in the extra and in the stat keys.
            String gameId = "";
            try {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                DataManager dataManager = BrivoViaClientApplication.getInstance().getDataManager();

                File apkFile = new File(packageInfo.applicationInfo.sourceDir);
                if (apkFile.exists()) {
                    DownloadRecord downloadRecord = dataManager.getDownloadRecordByInstalledApk(
                            packageInfo.packageName, packageInfo.versionCode, apkFile.length());
                    if (downloadRecord != null) {
                        gameId = String.valueOf(downloadRecord.gameId);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // This is a separate try, so a failed game id lookup above still lets the prompt be
            // shown.
            try {
                Intent promptGsf = new Intent(context, PromptGsfActivity.class);
                promptGsf.putExtra("extra_pkg_label",
                        PackageUtils.getAppLabel(context, packageName));
                promptGsf.putExtra("extra_pkg_game_id", gameId);
                // NEW_TASK is required here because the activity is started from the application
                // context rather than from an activity.
                promptGsf.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.getApplicationContext().startActivity(promptGsf);

                // 统计：谷歌框架弹窗展示
                BrivoViaClientApplication.getInstance().getStatReporter().countKeys(
                        new String[]{"btn_googleframeworkbox`a`", packageName, "`", gameId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * 下载谷歌框架
     *
     * @param context
     */
    public static void checkGoogleFramework(Context context) {
        AppExecutor.runOnWorker(new GoogleFrameworkTask(context));
    }

    /**
     * 将游戏详情数据转换为下载所需的gameInfo结构
     *
     * @param jsonRoot 游戏详情数据
     * @return 转换结果，解析失败时为null
     */
    static JSONObject parseGameInfo(JSONObject jsonRoot) {
        // Stays null if any required field is absent or has the wrong type, because each get call
        // then throws JSONException; other exceptions propagate to the caller.
        JSONObject result = null;

        try {
            // Only the first column and its first data fragment are read; any later entries are
            // ignored.
            JSONObject data_frag = jsonRoot.getJSONArray("column_ary")
                    .getJSONObject(0).getJSONArray("data_frag")
                    .getJSONObject(0);
            JSONObject game = data_frag.getJSONObject("game");
            JSONObject gpkg = data_frag.getJSONObject("gpkg");

            JSONObject out = new JSONObject();
            JSONObject gameInfo = new JSONObject();
            JSONObject gameInfo_key = new JSONObject();
            JSONObject gameInfo_base = new JSONObject();
            JSONObject gameInfo_pkg = new JSONObject();
            JSONObject gameInfo_pkg_apk = new JSONObject();
            // The nested objects are linked in before they are filled; org.json keeps the
            // references, so later puts still appear in the output.
            gameInfo.put("key", gameInfo_key);
            gameInfo.put("base", gameInfo_base);
            gameInfo.put("pkg", gameInfo_pkg);
            gameInfo_pkg.put("apk", gameInfo_pkg_apk);

            // Ids are written more than once: key holds gameId, pkgName, versionCode and pkgId,
            // while base and pkg.apk repeat them beside the display and download fields.
            int gameId = game.getInt("id");
            gameInfo_key.put("gameId", gameId);
            gameInfo_base.put("gameId", gameId);
            gameInfo_base.put("gameName", game.getString("name"));
            gameInfo_base.put("gameIcon", game.getString("logourl"));
            gameInfo_base.put("isSimple", game.getBoolean("issimple"));
            gameInfo_base.put("category", game.getString("category"));

            String packageName = gpkg.getString("packageName");
            gameInfo_key.put("pkgName", packageName);
            gameInfo_pkg_apk.put("pkgName", packageName);
            gameInfo_pkg_apk.put("versionName", gpkg.getString("versionName"));
            // The source field orgVersionCode becomes versionCode in both key and pkg.apk.
            int versionCode = gpkg.getInt("orgVersionCode");
            gameInfo_pkg_apk.put("versionCode", versionCode);
            gameInfo_key.put("versionCode", versionCode);
            gameInfo_pkg_apk.put("downloadUrl", gpkg.getString("downUrl"));
            gameInfo_pkg_apk.put("fileSize", gpkg.getLong("fileSize"));
            int pkgId = gpkg.getInt("id");
            gameInfo_pkg_apk.put("pkgId", pkgId);
            gameInfo_key.put("pkgId", pkgId);

            // dataPkgs
            if (gpkg.has("dataPkgsField")) {
                JSONArray dataPkgs = gpkg.getJSONArray("dataPkgsField");
                int count = dataPkgs != null ? dataPkgs.length() : 0;
                JSONArray gameInfo_pkg_data = new JSONArray();
                gameInfo_pkg.put("data", gameInfo_pkg_data);

                for (int i = 0; i < count; i++) {
                    // Each entry is renamed field by field, e.g. {id:5, downUrl:u,
                    // datapkgInstallPath:p, fileSize:100} becomes {pkgId:5, downloadUrl:u,
                    // extractPath:p, fileSize:100}.
                    JSONObject dataPkg = dataPkgs.getJSONObject(i);
                    JSONObject o = new JSONObject();
                    o.put("pkgId", dataPkg.getInt("id"));
                    o.put("downloadUrl", dataPkg.getString("downUrl"));
                    o.put("extractPath", dataPkg.getString("datapkgInstallPath"));
                    o.put("fileSize", dataPkg.getLong("fileSize"));
                    gameInfo_pkg_data.put(o);
                }
            }

            // The finished structure is returned wrapped under a single gameInfo key.
            out.put("gameInfo", gameInfo);

            result = out;

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return result;
    }

}
