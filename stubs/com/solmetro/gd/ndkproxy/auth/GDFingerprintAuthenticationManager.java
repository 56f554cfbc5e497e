// Stand-in for the GD native library's fingerprint authentication manager: the unlock state and the
// cold-start data live in the native library, which can't be had, so these methods stay native.
package com.solmetro.gd.ndkproxy.auth;

public final class GDFingerprintAuthenticationManager {

    public static native boolean hasColdStartData();

    public static native int getUnlockState();

    public static native void setUnlockState(int unlockState);

    public static native void invalidateColdStartData();
}
