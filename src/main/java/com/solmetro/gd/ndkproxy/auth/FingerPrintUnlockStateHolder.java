/*
 * Abstracts reading and writing an int unlock state and checking or invalidating cold-start data.
 */
package com.solmetro.gd.ndkproxy.auth;

public interface FingerPrintUnlockStateHolder
{
    public boolean hasColdStartData();
    public void setUnlockState(int state);
    public int getUnlockState();
    public void invalidateColdStartData();
}
