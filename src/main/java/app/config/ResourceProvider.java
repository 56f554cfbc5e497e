package app.config;

/**
 * Supplies strings by resource id. reload is available to refresh them.
 */
public interface ResourceProvider {

    String getString(int resId);

    void reload();

}
