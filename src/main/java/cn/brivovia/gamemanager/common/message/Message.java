/*
 * Fields are set once by the constructor; sender is null unless sendMessageToView built the
 * message.
 */
package cn.brivovia.gamemanager.common.message;

/**
 * One message on the bus: its type, its data, and the web view that sent it (or null).
 */
public class Message {
    public final MessageType type;
    public final Object data;
    public final Object sender;

    public Message(MessageType type, Object data, Object sender) {
        this.type = type;
        this.data = data;
        this.sender = sender;
    }
}
