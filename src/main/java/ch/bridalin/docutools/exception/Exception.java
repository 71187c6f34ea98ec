/*
 * Collects the messages of problems that are noted instead of thrown, in one static list shared by
 * the whole program; nothing here ever clears it.
 */
package ch.bridalin.docutools.exception;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the problems that must not stop the work, so that a caller can read them afterwards.
 */
public class Exception {

  private static final List<String> remembered = new ArrayList<String>();

  public static synchronized void remember(String message) {
    remembered.add(message);
  }

  /**
   * Stores ex.toString(), the class name plus the message; this class shadows java.lang.Exception,
   * which is why the parameter type is fully qualified.
   */
  public static void remember(java.lang.Exception ex) {
    remember(ex.toString());
  }

  /**
   * @return a copy of all messages remembered so far, the oldest first
   */
  public static synchronized List<String> getRemembered() {
    return new ArrayList<String>(remembered);
  }
}
