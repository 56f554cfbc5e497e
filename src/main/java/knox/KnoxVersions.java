package knox;

import m0.KnoxSupport;

/**
 * Knox feature checks by the device's Knox API level.
 */
public final class KnoxVersions {

    private KnoxVersions() {
    }

    /**
     * Dual data-at-rest (BelviVex) came with Knox 3.3, API level 28.
     */
    public static boolean isBelviVexSupported() {
        return KnoxSupport.getKnoxApiLevel() >= 28;
    }
}
