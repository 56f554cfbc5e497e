package com.solmetro.gd.channel;

/**
 * A connection channel of the GD runtime, held by ServiceRegistry as primary or secondary.
 */
public interface Channel {
}
