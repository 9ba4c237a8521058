/*
 * Callback with no arguments for changes of stored game info.
 */
package cn.brivovia.gamemanager.system.listener;

/** Told when the stored gifts (my_gifts) change. */
public interface GameInfoChangeListener {
    void onGameInfoChanged();
}
