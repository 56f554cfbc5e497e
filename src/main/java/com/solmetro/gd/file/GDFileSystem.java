package com.solmetro.gd.file;

import com.solmetro.gd.ndkproxy.file.GDFileSystemImpl;
import com.solmetro.gd.utils.GDSDKState;

import java.io.FileNotFoundException;

/**
 * A static-only facade. Each open method checks the wipe state before delegating to
 * GDFileSystemImpl.
 */
public class GDFileSystem
{
    /** The default creation mode for a file. */
    public static final int MODE_PRIVATE = 0x0000;
    /** Mode flag for appending to an existing file when opening it for output. */
    public static final int MODE_APPEND = 0x8000;

    private GDFileSystem()
    {
        // no objects should be instantiated.
    }

    /** Retrieve the encrypted absolute path used by GD for a given file.
     * @param pathName The original path.
     * @return The encrypted absolute path.
     */
    public static String getAbsoluteEncryptedPath(String pathName)
    {
        // This only maps the path and does not check the wipe state.
        return GDFileSystemImpl.getAbsoluteEncryptedPath(pathName);
    }

    /** Open a file by name for reading.
     * @param filename The name of the file to open.
     * @return FileInputStream The InputStream for the opened file.
     * @throws FileNotFoundException If the file could not be found or the container has been wiped.
     * @see FileInputStream
     */
    public static FileInputStream openFileInput(String filename)
            throws FileNotFoundException
    {
        // A wipe surfaces as FileNotFoundException, the only checked exception this method
        // declares.
        if (GDSDKState.getInstance().isWiped())
        {
            throw new FileNotFoundException("container has been wiped");
        }

        return GDFileSystemImpl.openFileInput(filename);
    }

    /** Open a file by name using the given mode.
     * @param filename The name of the file to open.
     * @param mode The mode to open the file with; writing, append, etc.
     * @return FileOutputStream The OutputStream for the opened file.
     * @throws FileNotFoundException If the file could not be found or the container has been wiped.
     * @see FileOutputStream
     */
    public static FileOutputStream openFileOutput(String filename, int mode)
            throws FileNotFoundException
    {
        // Fails on a wipe before any file is created or opened.
        if (GDSDKState.getInstance().isWiped())
        {
            throw new FileNotFoundException("container has been wiped");
        }

        // MODE_PRIVATE is 0, so MODE_PRIVATE | MODE_APPEND equals MODE_APPEND (0x8000).
        return GDFileSystemImpl.openFileOutput(filename, mode);
    }
}
