/*
 * Provides a java.io.FileFilter that drops hidden entries, used when listing a folder's contents.
 */
package ch.bridalin.docutools.file;

import java.io.File;

/**
 * File filters
 */
public class FileFilter {

  /** Accepts every file that is not hidden */
  public static class AllExceptHidden implements java.io.FileFilter {
    @Override
    public boolean accept(File file) {
      return !file.isHidden();
    }
  }
}
