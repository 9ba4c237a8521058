/*
 * Subclasses the shared page-routing web view client and keeps a reference to its GameDetailPage;
 * all routing is inherited unchanged.
 */
package cn.brivovia.gamemanager.system.page;

import cn.brivovia.gamemanager.system.page.auxiliary.GamePageWebViewClient;

/**
 * Link routing of the game detail page's web view: the pages' routing (links open pages).
 */
class GameDetailWebViewClient extends GamePageWebViewClient {
    final GameDetailPage page;

    GameDetailWebViewClient(GameDetailPage page) {
        this.page = page;
    }
}
