package com.solmetro.gd.cookiesimpl;

import com.solmetro.gd.cookies.CookieManager;

/**
 * The process-wide CookieManager.
 */
public final class CookieManagerImpl implements CookieManager {

    private static final CookieManagerImpl INSTANCE = new CookieManagerImpl();

    private CookieManagerImpl() {
    }

    public static CookieManagerImpl getInstance() {
        return INSTANCE;
    }
}
