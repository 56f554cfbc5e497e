package com.solmetro.gd.icc;

/**
 * Which side of an ICC exchange should come to the foreground.
 */
public enum GDICCForegroundOptions {
    PreferPeerInForeground
}
