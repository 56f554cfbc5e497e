/*
 * Abstracts creating files and opening their streams behind one storage backend; files are
 * addressed by path string or File, optionally under a parent, and output streams can either
 * append or not.
 */
package com.solmetro.gd.storage;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public interface FileStorage {
  File createFile(File parent, String name);

  File createFile(String path);

  String getBasePath();

  InputStream openInputFile(String path) throws FileNotFoundException;

  InputStream openInputFile(File file) throws FileNotFoundException;

  OutputStream openOutputFile(String path) throws FileNotFoundException;

  OutputStream openOutputFile(File file) throws FileNotFoundException;

  OutputStream openOutputFile(File file, boolean append)
      throws FileNotFoundException;
}
