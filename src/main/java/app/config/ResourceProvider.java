package app.config;

/**
 * Supplies strings by resource id, and clears the application data.
 */
public interface ResourceProvider {

    String getString(int resId);

    void clearAppData();

}
