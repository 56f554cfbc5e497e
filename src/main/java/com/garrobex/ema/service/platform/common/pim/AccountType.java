/*
 * Ties each PIM handler kind to a fixed string, which getAccountType returns unchanged.
 */
package com.garrobex.ema.service.platform.common.pim;

/**
 * Account types for the PIM service
 */
public enum AccountType {
    AFW("com.google.android.apps.work.pim"),
    KNOX("com.sec.enterprise.knox"),
    UNSUPPORTED("com.brarovia.mobilefusion.client.unsupportedActiveSync");

    private final String mAccountType;

    AccountType(final String mAccountType) {
        this.mAccountType = mAccountType;
    }

    public String getAccountType() {
        return mAccountType;
    }
}
