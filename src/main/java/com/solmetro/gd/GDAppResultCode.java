package com.solmetro.gd;

/**
 * Reason the GD runtime gives with a LOCKED state change.
 */
public enum GDAppResultCode {
    GDErrorBlocked
}
