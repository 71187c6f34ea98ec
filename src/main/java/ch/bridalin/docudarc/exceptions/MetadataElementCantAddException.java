/*
 * Checked exception for refusing to add a metadata element instance.
 */
package ch.bridalin.docudarc.exceptions;

/**
 * A metadata element instance can not be added
 */
public class MetadataElementCantAddException extends Exception {

  public MetadataElementCantAddException(String message) {
    super(message);
  }
}
