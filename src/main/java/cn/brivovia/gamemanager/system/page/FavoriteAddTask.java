/*
 * Wraps GameDetailPage.addFavorite in a Runnable so the icon copy runs on a worker, with the
 * source string captured at construction.
 */
package cn.brivovia.gamemanager.system.page;

/**
 * Saves the detail page's game as a favorite, on a worker (it copies the icon file).
 */
class FavoriteAddTask implements Runnable {
    final GameDetailPage page;
    final String source;

    FavoriteAddTask(GameDetailPage page, String source) {
        this.page = page;
        this.source = source;
    }

    @Override
    public void run() {
        page.addFavorite(source);
    }
}
