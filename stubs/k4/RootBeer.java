// Stand-in for the RootBeer root detection library's RootBeer (an Android library with native
// parts that this build does not unpack). Hod0R() stands for its overall "is rooted" check and
// looks for an su binary in the usual system folders.
package k4;

import android.content.Context;

import java.io.File;

public class RootBeer {

    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};

    public RootBeer(Context context) {
    }

    public boolean Hod0R() {
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
