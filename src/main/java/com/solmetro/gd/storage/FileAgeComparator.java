/*
 * Compares files by last-modified time, so an ascending sort puts oldest first.
 */
package com.solmetro.gd.storage;

import java.io.File;
import java.util.Comparator;

final class FileAgeComparator implements Comparator<File> {
  @Override
  public final int compare(File a, File b) {
    long ageA = a.lastModified();
    long ageB = b.lastModified();
    return Long.compare(ageA, ageB);
  }
}
