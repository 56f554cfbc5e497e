package com.solmetro.gd.cis;

/**
 * Told about activity status changes by the SIS layer.
 */
public class ActivityStatusListener {
}
