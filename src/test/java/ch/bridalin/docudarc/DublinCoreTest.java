/*
 * Adds OAI Dublin Core records to nodes, then checks how they are stored, read back after
 * reopening and removed together with a node. A second test edits the saved METS text by hand, so
 * that one EAD section holds only a bare c element and an extra dmdSec of another type appears. It
 * then checks that reopening reads each kind of section into the matching class.
 */
package ch.bridalin.docudarc;

import static org.junit.Assert.*;

import ch.bridalin.docudarc.dc.OAI_DC;
import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.dmdsec.DMDSectionWithEAD;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DublinCoreTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * One title, one creator and two subject values, so the read-back check can confirm that
   * repeated elements keep their order.
   */
  private static final String DC = "<oai_dc:dc xmlns:oai_dc='http://www.openarchives.org/OAI/2.0/oai_dc/' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
      + "<dc:title>Report</dc:title><dc:creator>Ann</dc:creator><dc:subject>rivers</dc:subject><dc:subject>lakes</dc:subject></oai_dc:dc>";

  @Test
  public void dublinCoreIsAddedReadBackAndDeleted() throws Exception {
    Document sip = Document.createFromFileOrFolder(Sources.make(tmp.getRoot()).getPath(), tmp.getRoot() + "/sip", null, null);
    NodeAbstract root = sip.getStructureMap().getRoot();
    root.searchLabel("report.pdf").get(0).addOAI_DCFromDocument(DocumentHelper.parseText(DC));
    root.searchLabel("sub").get(0).addOAI_DCFromDocument(DocumentHelper.parseText(DC));
    // A record whose root is not oai_dc:dc is not attached, which the next assertion confirms.
    root.addOAI_DCFromDocument(DocumentHelper.parseText("<dc><title>not OAI_DC</title></dc>"));
    assertNull(root.getMyDMDSectionWithOAI_DC());
    sip.save();

    Document reopened = Document.open(sip.getSipFolder() + "/mets.xml", false);
    NodeAbstract sub = reopened.getStructureMap().getRoot().searchLabel("sub").get(0);
    Map<String, List<String>> values = sub.getMyDMDSectionWithOAI_DC().getOaiDc().getValues();
    assertEquals(Arrays.asList("rivers", "lakes"), values.get("subject"));
    assertEquals(Arrays.asList("Ann"), values.get("creator"));
    String dcId = sub.getDmdIdOAI_DC();
    // Deleting the node has to remove its DC section from the document's map and from the METS XML
    // alike, while the DC section of report.pdf stays.
    sub.delete();
    assertNull(reopened.getDMDSection(dcId));
    assertNull(reopened.selectSingleNode("//METS:dmdSec[@ID='" + dcId + "']"));
    assertNotNull(reopened.getStructureMap().getRoot().searchLabel("report.pdf").get(0).getMyDMDSectionWithOAI_DC());
  }

  @Test
  public void everyKindOfDmdSecIsRead() throws Exception {
    Document sip = Document.createFromFileOrFolder(Sources.make(tmp.getRoot()).getPath(), tmp.getRoot() + "/sip", null, null);
    sip.getStructureMap().getRoot().addOAI_DCFromDocument(DocumentHelper.parseText(DC));
    sip.save();
    Path mets = Path.of(sip.getSipFolder(), "mets.xml");
    String xml = Files.readString(mets);
    String unitTitle = "<EAD:unittitle>notes</EAD:unittitle>";
    // Finds the start of the c element for notes, then the ead start tag before it. cEnd relies on
    // that c having no nested c, because the first closing tag after it is taken as its end.
    int c = xml.lastIndexOf("<EAD:c ", xml.indexOf(unitTitle));
    int ead = xml.lastIndexOf("<EAD:ead>", c);
    int cEnd = xml.indexOf("</EAD:c>", c) + "</EAD:c>".length();
    // Replaces the whole ead element with the bare c element, dropping the ead wrapper around it.
    xml = xml.substring(0, ead) + xml.substring(c, cEnd) + xml.substring(xml.indexOf("</EAD:ead>", cEnd) + "</EAD:ead>".length());
    // Inserts a dmdSec with MDTYPE OTHER before the amdSec, which must be read as a
    // DMDSectionGeneric.
    xml = xml.replace("<METS:amdSec>", "<METS:dmdSec ID='other'><METS:mdWrap MDTYPE='OTHER'><METS:xmlData/></METS:mdWrap></METS:dmdSec><METS:amdSec>");
    Files.writeString(mets, xml);

    Document reopened = Document.open(mets.toString(), false);
    NodeAbstract notes = reopened.getStructureMap().getRoot().searchLabel("notes.txt").get(0);
    assertEquals("notes", notes.getUnitTitle());
    assertNotNull(((DMDSectionWithEAD) reopened.getDMDSection(notes.getDmdIdEAD())).getC());
    assertEquals("DMDSectionGeneric", reopened.getDMDSection("other").getClass().getSimpleName());
    OAI_DC dc = reopened.getStructureMap().getRoot().getMyDMDSectionWithOAI_DC().getOaiDc();
    assertEquals(Arrays.asList("Report"), dc.getValues().get("title"));
  }
}
