/*
 * Models a three-part version whose parts must each lie between 0 and 255; at construction they
 * are packed into one integer, versionCode. Ordering, equality and hashing all use that packed
 * integer, while toString joins the parts with dots.
 */
package stdlib;

public final class Version implements java.lang.Comparable<Version> {

    public static final Version CURRENT;

    private final int major;
    private final int minor;
    private final int patch;
    private final int versionCode;

    static {
        new Companion(null);
        // CURRENT comes from VersionDefaults, which yields 1.7.20.
        CURRENT = VersionDefaults.current();
    }

    public Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.versionCode = checkRange(major, minor, patch);
    }

    private final int checkRange(int major, int minor, int patch) {
        boolean in = new ranges.IntRange(0, 255).contains(major) && new ranges.IntRange(0, 255).contains(minor) && new ranges.IntRange(0, 255).contains(patch);
        if (in) {
            // Each part takes 8 bits, so codes sort like the versions they encode: 1.7.20 gives
            // 65536 + 1792 + 20 = 67348.
            return (major << 16) + (minor << 8) + patch;
        }
        // The range is checked before packing, so a part such as 256 throws instead of spilling
        // into the next part.
        throw new java.lang.IllegalArgumentException("Version components are out of range: " + major + '.' + minor + '.' + patch);
    }

    @Override
    public int compareTo(Version other) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(other, "other");
        // Codes are at most 16777215, so the subtraction cannot overflow; 1.7.20 against 1.8.0
        // gives 67348 - 67584 = -236.
        return this.versionCode - other.versionCode;
    }

    public boolean equals(Object other) {
        boolean z = true;
        if (this == other) {
            return true;
        }
        Version version = null;
        if (other instanceof Version) {
            version = (Version) other;
        }
        if (version == null) {
            return false;
        }
        if (this.versionCode != version.versionCode) {
            z = false;
        }
        return z;
    }

    public int hashCode() {
        return this.versionCode;
    }

    public java.lang.String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

    public static final class Companion {

        private Companion() {
        }

        public /* synthetic */ Companion(kotlin.jvm.internal.DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }
    }
}
