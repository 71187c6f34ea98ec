/*
 * Checks SIP creation under a submission agreement and the checks made against an agreement later.
 * Files the agreement refuses are left out of both the tree and the copy, and a remembered message
 * names them. The agreement and DSS ids survive saving. Without an agreement everything is
 * allowed, and an explicit check against a given agreement and DSS reports the refused files. An
 * unknown agreement id throws FileNotFoundException.
 */
package ch.bridalin.docudarc;

import static org.junit.Assert.*;

import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;
import ch.bridalin.docudarc.sa.SubmissionAgreement;

import java.io.File;
import java.io.FileNotFoundException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SubmissionAgreementTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void refusedFilesAreLeftOut() throws Exception {
    Document sip = Document.createFromFileOrFolder(Sources.make(tmp.getRoot()).getPath(), tmp.getRoot() + "/sip", "SA_Example", "DSS_Documents");
    NodeAbstract root = sip.getStructureMap().getRoot();
    // Under DSS_Documents image.png is refused, so it is neither in the tree nor copied, and only
    // report.pdf and notes.txt reach the fileSec.
    assertTrue(root.searchLabel("image.png").isEmpty());
    assertFalse(new File(sip.getSipFolder(), "source/sub/image.png").exists());
    // Refusing a file throws nothing; it is reported through the remembered messages.
    assertTrue(ch.bridalin.docutools.exception.Exception.getRemembered().stream().anyMatch(m -> m.contains("image.png")));
    assertEquals(2, sip.getFileSection().getFiles().size());
    assertTrue(root.checkAgainstSubmissionAgreement());
    sip.save();
    Document reopened = Document.open(sip.getSipFolder() + "/mets.xml", true);
    assertEquals("SA_Example", reopened.getSubmissionAgreement().getId());
    assertEquals("DSS_Documents", reopened.getDSSId());
  }

  @Test
  public void sipIsCheckedAgainstAnAgreement() throws Exception {
    Document sip = Document.createFromFileOrFolder(Sources.make(tmp.getRoot()).getPath(), tmp.getRoot() + "/sip", null, null);
    NodeAbstract root = sip.getStructureMap().getRoot();
    assertNull(sip.getSubmissionAgreement());
    assertTrue(root.isAllowedBySA());
    SubmissionAgreement sa = SubmissionAgreement.forId("SA_Example");
    // The explicit check returns exactly the nodes that searchLabel finds for image.png.
    assertEquals(root.searchLabel("image.png"), root.filesNotAllowedBySubmissionAgreement(sa, "DSS_Documents"));
    assertFalse(root.checkAgainstSubmissionAgreement(sa, "DSS_Documents"));
    assertTrue(root.searchLabel("report.pdf").get(0).checkAgainstSubmissionAgreement(sa, "DSS_Documents"));
    // The same agreement allows the image folder under DSS_Images.
    assertTrue(root.searchLabel("sub").get(0).checkAgainstSubmissionAgreement(sa, "DSS_Images"));
    assertFalse(root.searchLabel("notes.txt").get(0).checkAgainstSubmissionAgreement(sa, "DSS_None"));
  }

  @Test(expected = FileNotFoundException.class)
  public void unknownAgreement() throws Exception {
    SubmissionAgreement.forId("SA_None");
  }
}
