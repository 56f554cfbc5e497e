package integrity;

import android.content.Context;
import android.content.pm.ApplicationInfo;

/**
 * Fails when this application was built or changed to be debuggable.
 */
class ContextCheck extends IntegrityCheck {
    private final Context context;

    ContextCheck(Context context) {
        this.context = context;
    }

    @Override
    public int check() {
        stage = 16;
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0 ? 40 : 0;
    }

    @Override
    public int getMask() {
        return 1<<16|1<<17|1<<18|1<<19|1<<20;
    }
}
