package com.solmetro.gd.push;

/**
 * State of a GD push channel.
 */
public enum PushChannelState {
    None,
    Open,
    Closed,
    Error
}
