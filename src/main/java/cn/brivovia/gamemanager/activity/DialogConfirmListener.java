/*
 * Callback of the assistant's close dialog. Confirming stores the disabled flag in the
 * application's preferences and then hides the panel. Cancelling changes neither.
 */
package cn.brivovia.gamemanager.activity;

import cn.brivovia.gamemanager.app.BrivoViaClientApplication;
import cn.brivovia.gamemanager.system.ui.ConfirmCallback;

/**
 * "确定" on the close dialog switches the assistant off (pref_assistant_enabled, which the settings
 * can turn on again) and hides it; "取消" keeps it.
 */
class DialogConfirmListener implements ConfirmCallback {
    final AssistantActivity activity;

    DialogConfirmListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onConfirm(boolean alwaysConfirm) {
        // commit() writes synchronously, so the disabled flag is stored before hideMenu starts the
        // assistant's exit.
        BrivoViaClientApplication.getInstance().getPreferences().edit().putBoolean("pref_assistant_enabled", false).commit();
        activity.hideMenu();
    }

    @Override
    public void onCancel(boolean alwaysConfirm) {
    }
}
