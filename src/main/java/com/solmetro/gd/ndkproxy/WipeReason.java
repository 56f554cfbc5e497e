package com.solmetro.gd.ndkproxy;

@SuppressWarnings("unused")
/**
 * Used to classify reasons of wiping application's data.
 */
public final class WipeReason
{
    public static native void initialize();
    
    public static final int WIPE_INCORRECT_AUTHDEL_PWD = 0;
    public static final int WIPE_ACCESS_DENIED = 1;
    public static final int WIPE_NEM_MODE = 2;
    /** Incompliant client library version */
    public static final int WIPE_INCOMPLIANT_LIB_VERSION = 3;
    /** Incompliant operation system version */
    public static final int WIPE_INCOMPLIANT_OS_VERSION = 4;
    /** Incompliant device model */
    public static final int WIPE_INCOMPLIANT_DEVICE_MODEL = 5;
    /** Device is rooted */
    public static final int WIPE_ROOTED = 6;
    /** Could not establish network connection */
    public static final int WIPE_CONNECTIVITY = 7;
    /** Maximum authentication attempts reached */
    public static final int WIPE_MAX_PWD_ATTEMPTS = 8;
    public static final int WIPE_FIPS_REQUIRED_64B = 9;
    public static final int WIPE_FIPS_REQUIRED_WRAPPED = 10;
    public static final int WIPE_FIPS_REQUIRED_FAILED = 11;
    /** Application was remotely locked */
    public static final int WIPE_REMOTE_LOCKED = 12;
    /** Application required MDM installation */
    public static final int WIPE_MDM_REQUIRED = 13;
    /** Application was wiped for other reason. */
    public static final int WIPE_OTHER = 14;

    public static final int BLOCK_VERSION_NOT_ENTITLED = 15;

    public static final int WIPE_APP_VERSION_DENIED = 16;

    public final static int WIPE_MDC_AUTH_FAILED = 17;

    public static final int GC_ACTION = 18;

    /** Application was locally blocked */
    public static final int LOCAL_BLOCK = 24;
    public static final int MTD_APK_SCAN_BLOCK = 26;

    public final static int MTD_INSECURE_WIFI = 29;
    public static final int MTD_INSECURE_WIFI_PERMISSIONS = 30;

    /** Application was blocked for an MTD network security reason. */
    public static final int BLOCK_MTD_NETWORK_SECURITY = 31;
}
