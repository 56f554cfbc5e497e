/*
 * Opens the package file at the given path as an input stream for the session copy.
 */
package appmanager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

public class FileOpener {
    public static InputStream openFile(String applicationPath) throws FileNotFoundException {
        return new FileInputStream(applicationPath);
    }
}
