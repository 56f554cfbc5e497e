package com.solmetro.gt.icc;

/**
 * Tags of the ICC core protocol.
 */
public final class IccCoreProtocolTag {
    /**
     * Endings by which an ICC address names the receiving activity or ICC service of a package;
     * what comes before the ending is the package name.
     */
    public static final String[] IccApplicationEndings = {
            ".IccReceivingActivity",
            ".iccReceivingActivity",
            ".com.solmetro.gd.service.GDIccService"
    };
}
