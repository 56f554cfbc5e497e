// Stand-in for the RootBeer root detection library's RootBeer. The served AAR (com.scottyab:rootbeer-lib)
// also searches the folders on the PATH, where a build machine's own su stands, so under Robolectric it
// would take the host for a rooted device. isRooted() looks for an su binary in the usual Android
// system folders only.
package com.scottyab.rootbeer;

import android.content.Context;

import java.io.File;

public class RootBeer {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};

    public RootBeer(Context context) {
    }

    public boolean isRooted() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
