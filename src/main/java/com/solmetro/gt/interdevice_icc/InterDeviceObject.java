package com.solmetro.gt.interdevice_icc;

/**
 * A device node reachable for inter-device communication: its address and display name.
 */
public class InterDeviceObject {
    private final String address;
    private final String name;

    public InterDeviceObject(String address, String name) {
        this.address = address;
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public String getName() {
        return name;
    }
}
