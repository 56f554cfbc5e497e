/*
 * Public-field threat detection policy: an enabled flag and action code, string lists, and
 * on-device, off-device and remote detection flags.
 */
package com.solmetro.gd.securityconfig;

import java.util.ArrayList;

public class ThreatDetectionSettings {
    public boolean mEnabled = false;
    public int mAction = 0;
    /**
     * Each instance gets its own empty lists, and every flag below defaults to false.
     */
    public ArrayList<String> mWhiteList = new ArrayList<>();
    public ArrayList<String> mBlackList = new ArrayList<>();
    public ArrayList<String> mEnabledApps = new ArrayList<>();
    public ArrayList<String> mBBInfraWhitelistUrls = new ArrayList<>();

    public boolean mOffdeviceActionOverride = false;
    public boolean mOffdeviceDetection = false;
    public boolean mOndeviceActionOverride = false;
    public boolean mOndeviceDetection = false;
    public boolean mRemoteDetectionHash = false;
    public boolean mRemoteDetectionPlain = false;
}
