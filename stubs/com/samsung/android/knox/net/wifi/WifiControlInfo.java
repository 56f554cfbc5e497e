package com.samsung.android.knox.net.wifi;

import java.util.List;

// Stand-in for the Samsung Knox SDK's WifiControlInfo on a device that has no Knox: one admin's SSID list.
public class WifiControlInfo {
    public List<String> entries;
}
