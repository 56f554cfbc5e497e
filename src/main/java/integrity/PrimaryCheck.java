package integrity;

import java.util.Arrays;
import java.util.List;

/**
 * The checks that need nothing from the application (su command, su binaries, processes, mounts),
 * run in order; the first code found is returned.
 */
class PrimaryCheck extends IntegrityCheck {

    @Override
    public int check() {
        List<IntegrityCheck> checks = Arrays.asList(new CommandChecker(), new SuBinaryCheck(), new ProcessScanner(), new MountChecker());
        stage = 21;
        for (IntegrityCheck check : checks) {
            int ret = check.check();
            if (ret != 0) {
                return ret;
            }
        }
        return 0;
    }

    @Override
    public int getMask() {
        return 1<<21|1<<22|1<<23|1<<24|1<<25;
    }
}
