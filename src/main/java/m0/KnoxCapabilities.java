package m0;

/**
 * Which Knox licence types the device's Knox API level can use: standard from level 14, premium from level 24,
 * the KPE dual DAR (BelviVex) key from level 33.
 */
public final class KnoxCapabilities {

    public static boolean isStandardSupported() {
        return KnoxSupport.isVersionAtLeast14();
    }

    public static boolean isPremiumSupported() {
        return KnoxSupport.isVersionAtLeast24();
    }

    public static boolean isBelviVexSupported() {
        return KnoxSupport.isVersionAtLeast33();
    }
}
