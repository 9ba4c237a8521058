/*
 * A click listener whose onClick does nothing, so the offline notice it is set on takes the tap
 * itself instead of passing it on.
 */
package cn.brivovia.gamemanager.activity;

import android.view.View;

/**
 * Keeps a tap on the offline notice inside the panel, so it does not reach the cover behind it and
 * hide the assistant; only its reload button acts.
 */
class NoNetworkClickListener implements View.OnClickListener {
    final AssistantActivity activity;

    NoNetworkClickListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
    }
}
