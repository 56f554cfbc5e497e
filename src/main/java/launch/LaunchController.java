package launch;

import rating.Severity;

/**
 * Rules for what the launcher button may show.
 */
public class LaunchController {

    /**
     * A badge is shown for every status except NONE.
     */
    public static boolean canShowStatus(Severity status) {
        return status != Severity.NONE;
    }
}
