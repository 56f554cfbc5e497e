package com.solmetro.gd.cis;

/**
 * Receives the location-dialog and UX actions of the SIS screens.
 */
public class UiActionListener {
}
