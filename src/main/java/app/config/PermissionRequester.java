package app.config;

public interface PermissionRequester {
    boolean isPermissionGranted(String permission);
    // throws a PermissionDeclinedException if a permission is denied
    void requestPermission(String permission) throws PermissionDeclinedException;

    /**
     * By default a rationale is never requested.
     */
    default boolean shouldShowRationale() {
        return false;
    }
}
