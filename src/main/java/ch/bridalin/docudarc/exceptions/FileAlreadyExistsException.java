/*
 * Raised when a name to be added is already taken inside a folder; the message names that folder's
 * label.
 */
package ch.bridalin.docudarc.exceptions;

/**
 * A folder already holds a file or folder of that name
 */
public class FileAlreadyExistsException extends Exception {

  public FileAlreadyExistsException(String name, String parentLabel) {
    super("'" + name + "' already exists in '" + parentLabel + "'");
  }
}
