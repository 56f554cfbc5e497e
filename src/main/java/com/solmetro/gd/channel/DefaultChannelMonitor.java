package com.solmetro.gd.channel;

/**
 * The channel monitor that ServiceRegistry is given.
 */
public interface DefaultChannelMonitor extends ChannelMonitor {
}
