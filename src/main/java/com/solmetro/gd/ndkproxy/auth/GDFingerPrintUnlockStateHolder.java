/*
 * Implements the unlock-state holder by passing each call to a static method of
 * GDFingerprintAuthenticationManager, so the holder keeps no fields and all instances share
 * whatever state those statics hold.
 */
package com.solmetro.gd.ndkproxy.auth;

public class GDFingerPrintUnlockStateHolder
        implements FingerPrintUnlockStateHolder
{
    public boolean hasColdStartData()
    {
        return GDFingerprintAuthenticationManager.hasColdStartData();
    }

    public int getUnlockState()
    {
        return GDFingerprintAuthenticationManager.getUnlockState();
    }

    public void setUnlockState(int unlockState) {

        GDFingerprintAuthenticationManager.setUnlockState(unlockState);
    }

    public void invalidateColdStartData() {
        GDFingerprintAuthenticationManager.invalidateColdStartData();
    }

}
