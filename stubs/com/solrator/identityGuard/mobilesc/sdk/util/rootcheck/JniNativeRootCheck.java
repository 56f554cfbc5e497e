// Stand-in for the smart credential SDK's JNI root check. Its checks live in a native library
// that is not part of this build, so they stay native: calling them without the library throws
// UnsatisfiedLinkError.
package com.solrator.identityGuard.mobilesc.sdk.util.rootcheck;

import android.content.Context;

public class JniNativeRootCheck {

    private static final JniNativeRootCheck instance = new JniNativeRootCheck();

    public static JniNativeRootCheck getInstance() {
        return instance;
    }

    public native boolean isDeviceRooted();

    public native boolean hasRootAppsInstalled(Context context);
}
