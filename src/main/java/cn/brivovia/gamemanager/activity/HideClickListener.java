package cn.brivovia.gamemanager.activity;

import android.view.View;

/**
 * The header's hide button slides the panel out.
 */
class HideClickListener implements View.OnClickListener {
    final AssistantActivity activity;

    HideClickListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.hideMenu();
    }
}
