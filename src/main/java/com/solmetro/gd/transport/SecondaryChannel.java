package com.solmetro.gd.transport;

/**
 * The secondary connection channel.
 */
public interface SecondaryChannel extends com.solmetro.gd.channel.Channel {
}
