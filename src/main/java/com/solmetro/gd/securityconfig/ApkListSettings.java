/*
 * Public-field app list policy: flags for enabling, system app scanning and list priority, plus
 * app and certificate allow and deny lists.
 */
package com.solmetro.gd.securityconfig;

import java.util.ArrayList;

public class ApkListSettings {
    public boolean mEnabled = false;
    public boolean mSystemAppsScanEnabled = false;
    public boolean mApkWhiteListPriority = false;
    public boolean mApkBlackListPriority = false;
    /**
     * Raw lists, so element types are not fixed here; each instance starts with its own four empty
     * lists.
     */
    public ArrayList mAppsWhiteList = new ArrayList();
    public ArrayList mCertWhiteList = new ArrayList();
    public ArrayList mAppsBlackList = new ArrayList();
    public ArrayList mCertBlackList = new ArrayList();
}
