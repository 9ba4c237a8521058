/*
 * Posted to the main thread by GiftLoadTask with the items it fetched. It attaches the page's
 * adapter to the list view and shows the empty notice only when the fetched list has no items.
 */
package cn.brivovia.gamemanager.system.page;

import android.view.View;

import java.util.List;

class GiftDisplayTask implements Runnable{
    final GiftLoadTask loadTask;
    final List items;

    GiftDisplayTask(GiftLoadTask loadTask, List items) {
        this.loadTask = loadTask;
        this.items = items;
    }

    @Override
    public void run() {
        loadTask.page.listView.setAdapter(loadTask.page.getAdapter());
        if (items.size() == 0) {
            loadTask.page.emptyView
                    .setVisibility(View.VISIBLE);
        } else
            loadTask.page.emptyView.setVisibility(View.GONE);
    }
}
