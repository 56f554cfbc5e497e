package com.solmetro.gt.icc;

/**
 * The app's side of ICC foreground handling: brings the app to the foreground when a peer asks.
 */
public interface AppControl {
    void becomeForeground(FrontParams frontParams);
}
