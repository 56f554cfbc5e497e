/*
 * Lazily creates one shared instance whose constructor runs the inherited init. It then forwards
 * policy, scan-status, compliance and data-injection requests to inherited DarkModeConfig methods
 * under commonLib names.
 */
package com.garrobex.security.mtd.ndkproxy;

import com.garrobex.security.mtd.MTDScan$Status;
import com.garrobex.security.mtd.MTDScan$Type;
import com.garrobex.security.mtd.policy.MTDPolicy;
import com.solmetro.gd.ndkproxy.util.DarkModeConfig;

import java.util.Date;
import java.util.HashMap;

public class MTDCommonLibraryImpl extends DarkModeConfig {
    /**
     * Set by the first getInstance call and reused afterwards; nothing here resets it.
     */
    private static MTDCommonLibraryImpl sInstance;

    protected MTDCommonLibraryImpl() {
        super();
        this.commonLibInit();
    }

    /**
     * Construction, and with it init, happens on the first call. Later calls return the cached
     * object without running init again.
     */
    public static MTDCommonLibraryImpl getInstance() {
        if(sInstance == null) {
            sInstance = new MTDCommonLibraryImpl();
        }

        return sInstance;
    }

    /**
     * Same as commonLibGetMTDPolicy(false), so no refresh is requested.
     */
    public MTDPolicy commonLibGetMTDPolicy() {
        return this.getMTDPolicy(false);
    }

    public final MTDPolicy commonLibGetMTDPolicy(boolean refresh) {
        return this.getMTDPolicy(refresh);
    }

    public final MTDScan$Status commonLibGetScanStatus(MTDScan$Type type) {
        return this.getScanStatus(type);
    }

    public void commonLibInit() {
        try {
            if(false) {
                throw new ClassNotFoundException();
            }

            this.init();
        }
        catch(ClassNotFoundException ignored) {
        }
    }

    /**
     * The overload is chosen by the static type of value. A byte or short widens to the int
     * version, 5L picks the long version, and a double matches none of them, so it does not
     * compile.
     */
    public void commonLibInjectData(long id, String key, float value) {
        this.injectDataFloat(id, key, value);
    }

    public void commonLibInjectData(long id, String key, int value) {
        this.injectDataInt(id, key, value);
    }

    public void commonLibInjectData(long id, String key, long value) {
        this.injectDataLong(id, key, value);
    }

    public void commonLibInjectData(long id, String key, String value) {
        this.injectDataString(id, key, value);
    }

    public void commonLibInjectData(long id, String key, Date value) {
        this.injectDataDate(id, key, value);
    }

    /**
     * The raw HashMap parameter accepts a map of any type arguments.
     */
    public void commonLibInjectData(long id, String key, HashMap value) {
        this.injectDataHashMap(id, key, value);
    }

    public void commonLibInjectData(long id, String key, Object[] value) {
        this.injectDataArray(id, key, value);
    }

    public final boolean commonLibIsCompliant() {
        return this.isCompliant();
    }

    public final boolean commonLibIsContainerLocked() {
        return this.isContainerLocked();
    }

    public final boolean commonLibIsMTDEnabled() {
        return this.isMTDEnabled();
    }
}
