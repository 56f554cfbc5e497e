package install;

/**
 * Thrown when certificates cannot be installed.
 */
public class InstallException extends Exception {
}
