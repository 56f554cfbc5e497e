/*
 * Mutable holder for one BiometricReAuthCallback, replaced through setListener and read back
 * through getListener.
 */
package com.solmetro.gd.reauth;

public class BiometricReAuthDataHolder {
    private BiometricReAuthCallback listener;

    public BiometricReAuthDataHolder(BiometricReAuthCallback listener) {
        this.listener = listener;
    }

    public BiometricReAuthCallback getListener() {
        return this.listener;
    }

    public void setListener(BiometricReAuthCallback listener) {
        this.listener = listener;
    }
}
