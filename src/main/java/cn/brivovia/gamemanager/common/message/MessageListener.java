/*
 * Single callback MessageCenter calls with each message of a type the listener registered for.
 */
package cn.brivovia.gamemanager.common.message;

public interface MessageListener {
    void onMessage(Message msg);
}
