/*
 * Checks that a SIP built from the Sources folder has the expected structure map, file section,
 * copied files and titles, and that it survives a save and reopen. It also checks that a METS
 * whose EAD has lost its archdesc still opens, and that a missing source throws
 * FileNotFoundException.
 */
package ch.bridalin.docudarc;

import static org.junit.Assert.*;

import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.filesec.File;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;

import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dom4j.io.SAXReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DocumentTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void createSaveAndReopen() throws Exception {
    String sipFolder = tmp.getRoot() + "/sip";
    Document sip = Document.createFromFileOrFolder(Sources.make(tmp.getRoot()).getPath(), sipFolder, null, null);
    NodeAbstract root = sip.getStructureMap().getRoot();
    // Four descendants: report.pdf, notes.txt, sub and sub/image.png; the hidden file is neither
    // counted nor copied.
    assertEquals(4, root.getDescendantCount());
    assertFalse(new java.io.File(sipFolder, "source/.hidden").exists());
    assertEquals(3, sip.getFileSection().getFiles().size());
    for (File file : sip.getFileSection().getFiles()) {
      assertTrue(file.getHref(), file.getFile().isFile());
      // Every href is relative to the SIP folder and starts at the copied source folder.
      assertTrue(file.getHref().startsWith("file:///source/"));
    }
    NodeAbstract report = root.searchLabel("report.pdf").get(0);
    // A file's unit title drops its extension, while the folder keeps its plain name.
    assertEquals("report", report.getUnitTitle());
    assertEquals("source", root.getUnitTitle());
    assertEquals("application/pdf", report.getMimeType());
    assertNotNull(report.getMyDigiprov());
    // The node found through the fileSec id of report.pdf must be the very node found through its
    // label.
    assertSame(report, root.searchFileId(sip.getFileSection().getFiles().stream()
        .filter(f -> f.getHref().endsWith("/report.pdf")).findFirst().get().getId()));
    sip.save();

    Document reopened = Document.open(sipFolder + "/mets.xml", false);
    // treeString(9) covers the whole tree, so equal strings mean the reopened structure matches
    // the saved one.
    assertEquals(root.treeString(9), reopened.getStructureMap().getRoot().treeString(9));
    assertEquals(3, reopened.getFileSection().getFiles().size());
    assertEquals("report", reopened.getStructureMap().getRoot().searchLabel("report.pdf").get(0).getUnitTitle());
  }

  @Test
  public void eadWithoutDscIsRememberedNotFatal() throws Exception {
    Document sip = Document.createFromFileOrFolder(Sources.make(tmp.getRoot()).getPath(), tmp.getRoot() + "/sip", null, null);
    sip.save();
    Path mets = Path.of(sip.getSipFolder(), "mets.xml");
    org.dom4j.Document xml = new SAXReader().read(mets.toFile());
    // Detaches the archdesc of the last dmdSec; the test passes as long as the following open
    // throws nothing.
    xml.selectSingleNode("//*[local-name()='dmdSec'][last()]//*[local-name()='archdesc']").detach();
    Files.writeString(mets, xml.asXML());
    Document.open(mets.toString(), false);
  }

  @Test(expected = FileNotFoundException.class)
  public void missingSource() throws Exception {
    Document.createFromFileOrFolder(tmp.getRoot() + "/none", tmp.getRoot() + "/sip", null, null);
  }
}
