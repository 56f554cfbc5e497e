package integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

/**
 * Tells whether a debugger is attached to, or awaited by, this debuggable process.
 */
class DebuggerDetector {
    private final Context context;

    DebuggerDetector(Context context) {
        this.context = context;
    }

    boolean isAttached() {
        boolean debuggable = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        return Debug.isDebuggerConnected() || (debuggable && Debug.waitingForDebugger());
    }
}
