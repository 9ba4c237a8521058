/*
 * Finishes PromptGsfActivity on any dismissal of its dialog, whether a button or back caused it,
 * so the activity never lingers without its dialog.
 */
package cn.brivovia.gamemanager.activity;

import android.content.DialogInterface;

/**
 * The prompt activity has nothing else to show: closing its dialog closes it.
 */
class GsfDismissListener implements DialogInterface.OnDismissListener {

    final PromptGsfActivity activity;

    GsfDismissListener(PromptGsfActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        activity.finish();
    }
}
