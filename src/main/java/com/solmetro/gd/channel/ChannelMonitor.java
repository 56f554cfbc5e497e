package com.solmetro.gd.channel;

/**
 * Watches the state of the GD connection channels.
 */
public interface ChannelMonitor {
}
