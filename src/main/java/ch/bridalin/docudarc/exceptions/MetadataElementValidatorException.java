/*
 * Checked exception thrown when a value fails its metadata element's pattern.
 */
package ch.bridalin.docudarc.exceptions;

/**
 * A value does not match the pattern of its metadata element
 */
public class MetadataElementValidatorException extends Exception {

  public MetadataElementValidatorException(String message) {
    super(message);
  }
}
