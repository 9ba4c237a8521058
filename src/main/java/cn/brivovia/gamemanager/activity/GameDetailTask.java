/*
 * Two-phase Runnable driven by its private checked flag. The first run fills result.registered
 * through checkPackageRegistered and reposts this same object to the UI thread. The second run
 * reads that flag to pick the page.
 */
package cn.brivovia.gamemanager.activity;

/**
 * Runs twice: first on a worker, where it asks the game service about the installed package, then
 * on the main thread, where it opens the my-games upgrade tab for a registered installed package and
 * the game detail page otherwise.
 */
class GameDetailTask implements Runnable {
    final LaunchMarketActivity activity;
    final QueryResult result;
    private boolean checked;

    GameDetailTask(LaunchMarketActivity activity, QueryResult result) {
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        if (!checked) {
            activity.checkPackageRegistered(result);
            checked = true;
            // Reposting the same instance works only because checked is already true here, so the
            // second run skips the check and reads the filled result.
            activity.runOnUiThread(this);
        } else if (result.registered) {
            activity.openMyGameUpgradePage();
        } else {
            activity.openGameDetailPage(result);
        }
    }
}
