package com.brarovia.mdm.v1.dto;

/**
 * Version of the MDM protocol this client speaks, sent in the CONNECT User-Agent as "MDM/major.minor.maintenance".
 */
public class ProtocolVersion {
    private final int major = 1;
    private final int minor = 2;
    private final int maintenance = 0;

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMaintenance() {
        return maintenance;
    }
}
