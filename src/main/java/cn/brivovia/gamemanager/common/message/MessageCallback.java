/*
 * Plain callbacks with no return values; group events carry the group's name.
 */
package cn.brivovia.gamemanager.common.message;

/**
 * Events of the assistant's item views, handed back to the screen that shows them.
 */
public interface MessageCallback {
    void onClose();

    void onBack();

    void onGroupOpened(String group);

    void onGroupClosed(String group);
}
