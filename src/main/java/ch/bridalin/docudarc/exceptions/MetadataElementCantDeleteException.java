/*
 * Checked exception for refusing to delete a metadata element instance.
 */
package ch.bridalin.docudarc.exceptions;

/**
 * A metadata element instance can not be deleted
 */
public class MetadataElementCantDeleteException extends Exception {

  public MetadataElementCantDeleteException(String message) {
    super(message);
  }
}
