/*
 * Builds the RemoteViews for the update notification from the current title and progress fields.
 */
package cn.brivovia.gamemanager.system.service;

import android.content.Context;
import android.widget.RemoteViews;

import cn.brivovia.gameqq.R;

/**
 * The update notification's view: title, progress bar and percentage.
 */
public class NotificationViewBuilder {
    final Context context;
    public String title;
    public int progress;

    public NotificationViewBuilder(Context context) {
        this.context = context;
    }

    /**
     * Builds a new RemoteViews each call. The bar's maximum is 100, so progress is a percentage:
     * 42 gives a bar 42/100 full and the text "42%". Values are not clamped.
     */
    public RemoteViews build() {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.notification_update_progress);
        views.setTextViewText(R.id.tvNotifTitle, title);
        views.setProgressBar(R.id.pbUpdateProgress, 100, progress, false);
        views.setTextViewText(R.id.tvNotifText, progress + "%");
        return views;
    }
}
