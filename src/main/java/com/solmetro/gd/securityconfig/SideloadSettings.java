/*
 * Public-field holder for one sideload flag, false by default.
 */
package com.solmetro.gd.securityconfig;

public class SideloadSettings {
    public boolean mSideloadEnabled = false;
}
