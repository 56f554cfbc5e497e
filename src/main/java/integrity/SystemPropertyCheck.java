package integrity;

import util.SystemProperties;

/**
 * Fails when the boot loader reports an unlocked (orange) verified boot state.
 */
class SystemPropertyCheck extends IntegrityCheck {
    private final SystemProperties properties;

    SystemPropertyCheck(SystemProperties properties) {
        this.properties = properties;
    }

    @Override
    public int check() {
        stage = 17;
        return "orange".equals(properties.get("ro.boot.verifiedbootstate")) ? 35 : 0;
    }

    @Override
    public int getMask() {
        return 1<<17|1<<18|1<<19|1<<20|1<<21;
    }
}
