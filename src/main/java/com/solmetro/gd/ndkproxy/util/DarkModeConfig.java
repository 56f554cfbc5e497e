package com.solmetro.gd.ndkproxy.util;

import com.garrobex.security.mtd.MTDScan$Status;
import com.garrobex.security.mtd.MTDScan$Type;
import com.garrobex.security.mtd.policy.MTDPolicy;

import java.util.Date;
import java.util.HashMap;

/**
 * Declarations only: the native side of the MTD common library. Every member is native, so
 * renaming one or changing its signature breaks its native binding.
 */
public class DarkModeConfig {

    protected native void init();

    protected native MTDPolicy getMTDPolicy(boolean refresh);
    protected native MTDScan$Status getScanStatus(MTDScan$Type type);

    protected native void injectDataFloat(long id, String key, float value);
    protected native void injectDataInt(long id, String key, int value);
    protected native void injectDataLong(long id, String key, long value);
    protected native void injectDataString(long id, String key, String value);
    protected native void injectDataDate(long id, String key, Date value);
    protected native void injectDataHashMap(long id, String key, HashMap value);
    protected native void injectDataArray(long id, String key, Object[] value);

    protected native boolean isCompliant();
    protected native boolean isContainerLocked();
    protected native boolean isMTDEnabled();
}
