/*
 * Public-field holder for one enabled flag, false by default.
 */
package com.solmetro.gd.securityconfig;

public class EnabledToggle {
    public boolean mEnabled = false;
}
