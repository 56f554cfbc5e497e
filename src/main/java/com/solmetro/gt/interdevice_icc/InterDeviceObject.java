package com.solmetro.gt.interdevice_icc;

/**
 * A device node reachable for inter-device communication: its address and display name.
 */
public class InterDeviceObject {
    private String address;
    private String name;

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
