/*
 * Forwards a tap on the close button to the activity's showCloseDialog, which shows the close
 * dialog.
 */
package cn.brivovia.gamemanager.activity;

import android.view.View;

/**
 * The close button under the list asks whether to switch the assistant off.
 */
class CloseButtonListener implements View.OnClickListener {
    final AssistantActivity activity;

    CloseButtonListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.showCloseDialog();
    }
}
