/*
 * Builds the source folder shared by the tests, and writes file contents for tests that add their
 * own files.
 */
package ch.bridalin.docudarc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The source folder of the tests: a PDF, a text file, a sub-folder with a PNG, and a hidden file.
 */
public class Sources {

  public static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 13, 'I', 'H', 'D', 'R'};

  /**
   * mkdirs creates source and sub in one call, which the file writes below need. The hidden file
   * lets tests check that it is left out of the SIP.
   */
  public static File make(File parent) throws IOException {
    File source = new File(parent, "source");
    new File(source, "sub").mkdirs();
    write(new File(source, "report.pdf"), "%PDF-1.4\n%%EOF\n".getBytes());
    write(new File(source, "notes.txt"), "some notes\n".getBytes());
    write(new File(source, "sub/image.png"), PNG);
    write(new File(source, ".hidden"), "hidden".getBytes());
    return source;
  }

  /**
   * Files.write creates the file or truncates an existing one. The file is returned so a call can
   * be nested in an expression.
   */
  public static File write(File file, byte[] content) throws IOException {
    Files.write(file.toPath(), content);
    return file;
  }
}
