/*
 * Public-field holder for one detection flag, false by default.
 */
package com.solmetro.gd.securityconfig;

public class DetectionToggle {
    public boolean mEnabled = false;
}
