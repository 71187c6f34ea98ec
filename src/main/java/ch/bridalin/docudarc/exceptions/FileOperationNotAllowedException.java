/*
 * Reports a refused file operation, naming the operation, the file and the document's type in its
 * message; the document must not be null.
 */
package ch.bridalin.docudarc.exceptions;

import ch.bridalin.docudarc.common.DocumentAbstract;

/**
 * The document does not allow file operations, for example because it was opened read-only
 */
public class FileOperationNotAllowedException extends Exception {

  public FileOperationNotAllowedException(DocumentAbstract document, String fileName, String operation) {
    super("File operation '" + operation + "' on '" + fileName + "' is not allowed in this " + document.getDocumentType() + " document");
  }
}
