/*
 * Declares factory methods that build File objects from a path name, a parent and child, or a URI,
 * and File arrays of a given length.
 */
package com.solmetro.gd.internal;

import java.io.File;
import java.net.URI;

public interface IFileFactory<GDFileType extends File> {
    File createFile(String pathname);

    File[] createFileArray(int length);

    File createFile(File parent, String child);

    File createFile(URI uri);

    File createFile(String parent, String child);
}
