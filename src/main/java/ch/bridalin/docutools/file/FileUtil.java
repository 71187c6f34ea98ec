/*
 * Static helpers for file names, copying, and recursive deletion that collects failures instead of
 * stopping at the first one.
 */
package ch.bridalin.docutools.file;

import ch.bridalin.docutools.file.exception.FileUtilExceptionListException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * File name and file system helpers
 */
public class FileUtil {

  /**
   * @return the file name without its last extension; a name whose only dot is its first character is kept as it is
   */
  public static String asFileNameWithoutExtension(String fileName) {
    // Only the last extension is removed: a.tar.gz gives a.tar, .profile stays as it is (index 0),
    // and a name without a dot is returned unchanged.
    int dotIndex = fileName.lastIndexOf('.');
    return dotIndex > 0 ? fileName.substring(0, dotIndex) : fileName;
  }

  /** Copies a file, replacing the target if it exists */
  public static void copyToOverwriting(String fromPath, String toPath) throws IOException {
    // The target's parent folder must exist, otherwise Files.copy fails.
    Files.copy(new File(fromPath).toPath(), new File(toPath).toPath(), StandardCopyOption.REPLACE_EXISTING);
  }

  /**
   * Deletes a file, or a folder with all that it holds. Every file is tried, and the ones that
   * could not be deleted are reported together.
   */
  public static void delete(File file) throws FileUtilExceptionListException {
    List<Exception> exceptions = new ArrayList<Exception>();
    delete(file, exceptions);
    if (!exceptions.isEmpty()) {
      throw new FileUtilExceptionListException(exceptions);
    }
  }

  /**
   * Children are deleted before their folder, because Files.delete refuses a non-empty directory;
   * listFiles returns null for a plain file, so a file skips the loop. A child that cannot be
   * deleted leaves its folder non-empty, so that folder's failure is collected as well.
   */
  private static void delete(File file, List<Exception> exceptions) {
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        delete(child, exceptions);
      }
    }
    try {
      Files.delete(file.toPath());
    }
    catch (IOException ex) {
      exceptions.add(ex);
    }
  }
}
