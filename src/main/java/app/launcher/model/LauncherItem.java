package app.launcher.model;

/**
 * An item of the launcher, in a section of some type (types 4 and 5 are spacers).
 */
public interface LauncherItem {

    int getSectionType();
}
