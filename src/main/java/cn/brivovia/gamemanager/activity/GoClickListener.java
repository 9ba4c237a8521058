/*
 * Starts UserGuideActivity with FLAG_ACTIVITY_NEW_TASK and then finishes the assistant, so the
 * client's launch screen runs and the assistant does not stay behind it.
 */
package cn.brivovia.gamemanager.activity;

import android.content.Intent;
import android.view.View;

/**
 * The header's go button opens the client itself (through its launch screen) and leaves the
 * assistant.
 */
class GoClickListener implements View.OnClickListener {
    final AssistantActivity activity;

    GoClickListener(AssistantActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent(activity, UserGuideActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
