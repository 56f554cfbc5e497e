package app.launcher.view;

/**
 * An item as the launcher view shows it.
 */
public interface ViewItem {
}
