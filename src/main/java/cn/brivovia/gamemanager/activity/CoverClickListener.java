/*
 * One listener serves both the cover and the hide button, so both hide the assistant through the
 * same hideMenu call.
 */
package cn.brivovia.gamemanager.activity;

import android.view.View;

/**
 * A tap on the cover outside the panel, or on the header's hide button, hides the assistant.
 */
class CoverClickListener implements View.OnClickListener {
    final AssistantActivity activity;

    CoverClickListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideMenu();
    }
}
