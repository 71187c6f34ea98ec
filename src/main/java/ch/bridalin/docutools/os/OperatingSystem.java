/*
 * Reads the current user's name from the JVM property user.name.
 */
package ch.bridalin.docutools.os;

/**
 * Facts about the operating system
 */
public class OperatingSystem {

  /**
   * @return the name of the current OS user
   */
  public static String userName() {
    return System.getProperty("user.name");
  }
}
