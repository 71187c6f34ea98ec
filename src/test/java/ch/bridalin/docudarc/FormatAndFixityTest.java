/*
 * Checks the format identification of known and unknown files, that a folder has no format key,
 * and fixity checks on single nodes and on a whole tree. An extra file with content that has no
 * signature must give null for MIME type and format key. After one file is changed in place, its
 * fixity check and the root's must fail, both before and after a save and read-only reopen, while
 * an untouched file still passes.
 */
package ch.bridalin.docudarc;

import static org.junit.Assert.*;

import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FormatAndFixityTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void formatsAreIdentifiedAndFixityIsChecked() throws Exception {
    File source = Sources.make(tmp.getRoot());
    Sources.write(new File(source, "data.xyz"), new byte[] {1, 2, 3});
    Document sip = Document.createFromFileOrFolder(source.getPath(), tmp.getRoot() + "/sip", null, null);
    NodeAbstract root = sip.getStructureMap().getRoot();
    NodeAbstract pdf = root.searchLabel("report.pdf").get(0);
    NodeAbstract png = root.searchLabel("image.png").get(0);
    NodeAbstract unknown = root.searchLabel("data.xyz").get(0);
    assertEquals("fmt/18", pdf.getFormatKey());
    assertEquals("Acrobat PDF 1.4 - Portable Document Format", pdf.getFormatName());
    assertEquals("image/png", png.getMimeType());
    assertEquals("fmt/11", png.getFormatKey());
    assertEquals("x-fmt/111", root.searchLabel("notes.txt").get(0).getFormatKey());
    assertNull(unknown.getMimeType());
    assertNull(unknown.getFormatKey());
    assertNull(root.getFormatKey());
    assertTrue(root.checkFixity());

    try (RandomAccessFile file = new RandomAccessFile(png.getFile(), "rw")) {
      // Overwrites the byte at offset 10, inside the written file, after which the test expects
      // the png fixity check to fail.
      file.seek(10);
      file.write(7);
    }
    assertFalse(png.checkFixity());
    // A single failing descendant makes the root's check fail.
    assertFalse(root.checkFixity());
    assertTrue(pdf.checkFixity());
    sip.save();
    NodeAbstract reopened = Document.open(sip.getSipFolder() + "/mets.xml", true).getStructureMap().getRoot();
    // The recorded fixity values survive saving, so the reopened copy reports the same results.
    assertFalse(reopened.checkFixity());
    assertFalse(reopened.searchLabel("image.png").get(0).checkFixity());
    assertTrue(reopened.searchLabel("report.pdf").get(0).checkFixity());
  }
}
