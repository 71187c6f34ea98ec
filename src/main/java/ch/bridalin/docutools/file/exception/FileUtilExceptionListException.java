/*
 * Bundles the failures of an operation over several files into one checked exception. Its message
 * gives the number of failures and their texts, and the list is kept exactly as it was passed in.
 */
package ch.bridalin.docutools.file.exception;

import java.util.List;

/**
 * Thrown by a file operation over several files: it holds the problem of every file that failed.
 */
public class FileUtilExceptionListException extends Exception {

  private final List<Exception> exceptions;

  public FileUtilExceptionListException(List<Exception> exceptions) {
    super(exceptions.size() + " file operation(s) failed: " + exceptions);
    this.exceptions = exceptions;
  }

  public List<Exception> getExceptions() {
    return exceptions;
  }
}
