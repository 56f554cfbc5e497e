package com.solmetro.gd.transport;

/**
 * The primary connection channel.
 */
public interface PrimaryChannel extends com.solmetro.gd.channel.Channel {
}
