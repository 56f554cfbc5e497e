package com.samsung.android.knox.application;

import java.util.List;

// Stand-in for the Samsung Knox SDK's AppControlInfo on a device that has no Knox: one admin's package list.
public class AppControlInfo {
    public String adminPackageName;
    public List<String> entries;
}
