/*
 * Sends the program's debug output to a single java.util.logging logger named ch.bridalin, so its
 * level and handlers are set in one place.
 */
package ch.bridalin.docutools.out;

/**
 * Writes log lines through java.util.logging
 */
public class Logger {

  private static final java.util.logging.Logger logger = java.util.logging.Logger.getLogger("ch.bridalin");

  /** Writes a debug line; it is shown when the level FINE is enabled for "ch.bridalin" */
  public static void debug(String message) {
    logger.fine(message);
  }
}
