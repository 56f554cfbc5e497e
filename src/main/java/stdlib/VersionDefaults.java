/*
 * Supplies the Version used as CURRENT, making a new instance on each call.
 */
package stdlib;

final class VersionDefaults {

    static {
        new VersionDefaults();
    }

    private VersionDefaults() {
    }

    public static Version current() {
        return new Version(1, 7, 20);
    }
}
