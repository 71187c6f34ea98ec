/*
 * Makes random XML ID values; the leading underscore is needed because a UUID may begin with a
 * digit, which an XML ID may not.
 */
package ch.bridalin.docutools.id;

import java.util.UUID;

/**
 * Unique identifiers
 */
public class UniqueID {

  /**
   * @return a new unique id that is a valid XML ID: an underscore followed by a random UUID
   */
  public static String getXML() {
    return "_" + UUID.randomUUID();
  }
}
