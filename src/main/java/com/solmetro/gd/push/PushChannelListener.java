/*
 * Deprecated listener for channel open, close, message, error and ping-failure events.
 */
package com.solmetro.gd.push;

@Deprecated
public interface PushChannelListener {
    void onChannelClose(String data);

    void onChannelError(int error);

    void onChannelMessage(String message);

    void onChannelOpen(String data);

    void onChannelPingFail(int error);
}
