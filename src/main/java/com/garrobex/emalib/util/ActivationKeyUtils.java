package com.garrobex.emalib.util;

import android.text.TextUtils;

/**
 * Checks on the activation key the device keeps after activating.
 */
public final class ActivationKeyUtils {

    /**
     * A key is usable when one was stored: null, empty or blank means none.
     */
    public static boolean isValid(String activationKey) {
        return !TextUtils.isEmpty(activationKey) && !activationKey.trim().isEmpty();
    }
}
