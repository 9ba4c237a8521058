/*
 * Shows a cancelable confirm dialog telling the user a game may need Google's official plugin to
 * run. The game label comes from the intent, and the dialog is reused when a new intent arrives.
 * The buttons and dismissal go to GsfDialogCallback and GsfDismissListener. openDetailPage starts
 * MainActivity with a request extra asking for the plugin detail page.
 */
package cn.brivovia.gamemanager.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import cn.brivovia.gamemanager.system.ui.ConfirmDialog;

public class PromptGsfActivity extends Activity {

    /**
     * Never null after handleIntent; a missing extra becomes "".
     */
    private String gameId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        handleIntent(getIntent());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // The "extra_pkg_label" extra holds a display label and may be absent.
        String pkgName = intent.getStringExtra("extra_pkg_label");
        gameId = intent.getStringExtra("extra_pkg_game_id");
        if (gameId == null) {
            gameId = "";
        }
        showGsfDialog(pkgName);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    ConfirmDialog dialog = null;

    private void showGsfDialog(String pkgLabel) {
        // The dialog is created once, so a second intent updates the same dialog instead of
        // stacking another.
        if (dialog == null) {
            dialog = new ConfirmDialog(this);
        }
        dialog.setTitleText("爱玩温馨提示");
        if (pkgLabel != null && !pkgLabel.equals("")) {
            // A label X becomes 《X》 in front of the message; a null or empty label adds nothing.
            pkgLabel = "《" + pkgLabel + "》";
        } else {
            pkgLabel = "";
        }
        dialog.setContent(String.format("%s可能需要谷歌官方插件才能正常运行，建议立即下载安装。", pkgLabel));
        dialog.setLeftButtonText("查看详情");
        dialog.setRightButtonText("立刻下载");

        dialog.setCancelable(true);
        dialog.setOnDismissListener(new GsfDismissListener(this));

        dialog.setCallback(new GsfDialogCallback(this));
        dialog.display(true, false);
    }

    final void openDetailPage() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("request", "request_gsf_detail");
        startActivity(intent);
    }

}
