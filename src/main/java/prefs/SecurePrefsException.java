package prefs;

/**
 * A value could not be read from or written to the secure preferences.
 */
public class SecurePrefsException extends Exception {
}
