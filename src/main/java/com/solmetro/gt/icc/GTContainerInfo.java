package com.solmetro.gt.icc;

/**
 * The container an inter-device activation linked to: the ID of the device it runs on.
 */
public class GTContainerInfo {
    public String mDeviceID;
}
