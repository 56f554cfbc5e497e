/*
 * Callbacks through which a push channel reports that it opened or received a message.
 */
package push;

public interface PushChannelListener {
    void onChannelOpen();

    void onChannelMessage();
}
