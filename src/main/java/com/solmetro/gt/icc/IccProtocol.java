package com.solmetro.gt.icc;

import android.os.Bundle;

/**
 * Rules of the ICC protocol shared by the sending and receiving side.
 */
public final class IccProtocol {
    /** Meta-data key under which an app's ICC service declares its ICC version. */
    static final String ICC_VERSION_META_DATA = "ICCVersion";

    private IccProtocol() {
    }

    /**
     * Reads the ICC version an app's ICC service declares in its meta-data; a service declaring
     * none, or one not known here, speaks V2.
     */
    public static IccVersion getIccVersion(Bundle metaData) {
        IccVersion version = null;
        if (metaData != null) {
            Object value = metaData.get(ICC_VERSION_META_DATA);
            if (value != null) {
                version = IccVersion.fromString(value.toString());
            }
        }
        return version != null ? version : IccVersion.V2;
    }

    /**
     * A version is valid when it is one this side knows; NEXT_VERSION, a peer newer than any known
     * here, and a missing version are not.
     */
    public static boolean isValidIccProtocolVersion(IccVersion version) {
        return version != null && version != IccVersion.NEXT_VERSION;
    }

    /**
     * V1 peers take ICC messages through an activity; from V2 on they take them through a
     * service.
     */
    public static boolean doesIccVersionSupportServices(IccVersion version) {
        return isValidIccProtocolVersion(version) && version.compareTo(IccVersion.V2) >= 0;
    }
}
