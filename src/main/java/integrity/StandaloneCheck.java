package integrity;

import android.os.Build;

/**
 * Fails when the system image is signed with the public test keys.
 */
class StandaloneCheck extends IntegrityCheck {

    @Override
    public int check() {
        stage = 18;
        return Build.TAGS != null && Build.TAGS.contains("test-keys") ? 45 : 0;
    }

    @Override
    public int getMask() {
        return 1<<18|1<<19|1<<20|1<<21|1<<22;
    }
}
