/*
 * Covers EAD levels of description and the rules of the dynamic metadata elements: defaults,
 * validation, elements that are mandatory or cannot be added or deleted, and values carried across
 * level changes. It also covers the allowed submit status transitions, and shows that a subtree
 * marked SubmitRequested ignores edits without throwing. Each test starts from a fresh SIP built
 * from Sources, with root and sub looked up once.
 */
package ch.bridalin.docudarc;

import static org.junit.Assert.*;

import ch.bridalin.docudarc.exceptions.MetadataElementCantAddException;
import ch.bridalin.docudarc.exceptions.MetadataElementCantDeleteException;
import ch.bridalin.docudarc.exceptions.MetadataElementValidatorException;
import ch.bridalin.docudarc.mdconfig.LevelOfDescription;
import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract.SubmitStatus;

import java.time.Year;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EadTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private Document sip;
  private NodeAbstract root;
  private NodeAbstract sub;

  @Before
  public void createSip() throws Exception {
    sip = Document.createFromFileOrFolder(Sources.make(tmp.getRoot()).getPath(), tmp.getRoot() + "/sip", null, null);
    root = sip.getStructureMap().getRoot();
    sub = root.searchLabel("sub").get(0);
  }

  /**
   * Saves the current SIP and returns the node with this label from a freshly opened copy, so
   * assertions on the result test what was written to disk.
   */
  private NodeAbstract reopened(String label) throws Exception {
    sip.save();
    return Document.open(sip.getSipFolder() + "/mets.xml", false).getStructureMap().getRoot().searchLabel(label).get(0);
  }

  @Test
  public void levelsAndMetadataAreStoredAndReadBack() throws Exception {
    assertEquals(LevelOfDescription.getForNewNodes(), sub.getLevel());
    root.setLevel(LevelOfDescription.get("Fonds"));
    // Setting Fonds fills creator with the OS user name as its only value.
    assertEquals(Arrays.asList(System.getProperty("user.name")), root.getAllDynamicMetadataValuesForName("creator"));
    sub.setLevel(LevelOfDescription.get("File"));
    assertTrue(sub.doesParentAllowMyLevel());
    // A new date defaults to the current year.
    assertEquals(Year.now().toString(), sub.getDynamicMetadataValueForName("date"));
    sub.setDynamicMetadataValueForName("date", "2020-05");
    sub.setDynamicMetadataValueForName("subject", 0, "rivers");
    // A second subject instance has to exist before index 1 can be set.
    sub.addDynamicMetadataElementInstanceWithName("subject");
    sub.setDynamicMetadataValueForName("subject", 1, "lakes");
    sub.setUnitTitle("Water");
    assertTrue(sub.searchFor("lakes"));

    NodeAbstract read = reopened("sub");
    assertEquals("File", read.getLevel().getName());
    assertEquals("2020-05", read.getDynamicMetadataValueForName("date"));
    assertEquals(Arrays.asList("rivers", "lakes"), read.getAllDynamicMetadataValuesForName("subject"));
    assertEquals("Water", read.getUnitTitle());
    // A node that was never submitted has an empty PID after reopening.
    assertTrue(read.getPID().isEmpty());

    sub.setLevel(LevelOfDescription.get("Item"));
    // With the root at Fonds, Item is not allowed for its direct child, although File is.
    assertFalse(sub.doesParentAllowMyLevel());
  }

  @Test
  public void rulesOfTheMetadataElements() throws Exception {
    sub.setLevel(LevelOfDescription.get("File"));
    try {
      // A value the validator rejects throws and leaves the old value in place, as the next
      // assertion shows.
      sub.setDynamicMetadataValueForName("date", "May 2020");
      fail();
    }
    catch (MetadataElementValidatorException expected) {}
    assertEquals(Year.now().toString(), sub.getDynamicMetadataValueForName("date"));
    assertFalse(sub.hasDynamicMetadataElementInstancesWhichAreMandatoryButNotSet());
    // Setting the mandatory date to empty is accepted, but afterwards it counts as mandatory but
    // not set.
    sub.setDynamicMetadataValueForName("date", "");
    assertEquals(1, sub.getDynamicMetadataElementInstancesWhichAreMandatoryButNotSet().size());

    try {
      sub.addDynamicMetadataElementInstanceWithName("date");
      fail();
    }
    catch (MetadataElementCantAddException expected) {}
    try {
      sub.deleteDynamicMetadataElementInstanceWithName("date", 0);
      fail();
    }
    catch (MetadataElementCantDeleteException expected) {}
    // At level File, subject is the only element that can get another instance.
    assertEquals(Arrays.asList("subject"), sub.getDynamicMetadataElementsWhichCanBeAdded().stream().map(e -> e.getId()).toList());
    sub.addDynamicMetadataElementInstanceWithName("subject");
    sub.deleteDynamicMetadataElementInstanceWithName("subject", 0);
    // After one add and one delete, one subject instance remains.
    assertEquals(1, sub.getAllDynamicMetadataValuesForName("subject").size());

    root.setLevel(LevelOfDescription.get("Fonds"));
    try {
      root.deleteDynamicMetadataElementInstanceWithName("creator", 0);
      fail();
    }
    catch (MetadataElementCantDeleteException expected) {}
    // A value set on a non-mandatory element survives a switch to Series and back to Fonds.
    root.setDynamicMetadataValueForName("scopeContent", "kept");
    root.setLevel(LevelOfDescription.get("Series"));
    root.setLevel(LevelOfDescription.get("Fonds"));
    assertEquals("kept", root.getDynamicMetadataValueForName("scopeContent"));
    assertEquals(1, root.getAllDynamicMetadataValuesForName("creator").size());
    // A changed creator does not survive that round trip: after returning to Fonds the user name
    // is back as the only value.
    root.setDynamicMetadataValueForName("creator", "someone");
    root.setLevel(LevelOfDescription.get("Series"));
    root.setLevel(LevelOfDescription.get("Fonds"));
    assertEquals(Arrays.asList(System.getProperty("user.name")), root.getAllDynamicMetadataValuesForName("creator"));
  }

  @Test
  public void submitStatusTransitions() {
    assertTrue(SubmitStatus.Undefined.isNextSubmitStatusAllowed(SubmitStatus.SubmitRequested));
    assertFalse(SubmitStatus.Undefined.isNextSubmitStatusAllowed(SubmitStatus.Submitted));
    assertTrue(SubmitStatus.SubmitRequested.isNextSubmitStatusAllowed(null));
    assertFalse(SubmitStatus.SubmitRequested.isNextSubmitStatusAllowed(SubmitStatus.SubmitRequested));
    assertTrue(SubmitStatus.SubmitRequestPending.isNextSubmitStatusAllowed(SubmitStatus.SubmitFailed));
    assertFalse(SubmitStatus.SubmitRequestPending.isNextSubmitStatusAllowed(null));
    assertFalse(SubmitStatus.Submitted.isNextSubmitStatusAllowed(SubmitStatus.Undefined));
    assertTrue(SubmitStatus.SubmitFailed.isNextSubmitStatusAllowed(SubmitStatus.SubmitRequested));
    // An empty name maps to Undefined.
    assertEquals(SubmitStatus.Undefined, SubmitStatus.named(""));
  }

  @Test
  public void submitRequestedTreeCanNotBeEdited() throws Exception {
    // Once the tree is marked SubmitRequested, none of the following edits, nor the status change
    // or rename, throws; all of them are ignored.
    root.setSubmitRequested_recursive();
    sub.setUnitTitle("Changed");
    sub.setLevel(LevelOfDescription.get("File"));
    sub.setDynamicMetadataValueForName("note", "changed");
    sub.setSubmitStatus(SubmitStatus.Submitted);
    sub.rename("renamed");
    NodeAbstract read = reopened("sub");
    // No events were recorded, and title, level, note and status are unchanged after save and
    // reopen.
    assertTrue(read.getMyEvents().isEmpty());
    assertEquals(SubmitStatus.SubmitRequested, read.getSubmitStatus());
    assertEquals("sub", read.getUnitTitle());
    assertEquals("Undefined", read.getLevel().getName());
    assertNull(read.getDynamicMetadataValueForName("note"));

    sub.setSubmitRequestPending_recursive();
    // Moving from SubmitRequestPending to SubmitFailed makes the node editable again.
    sub.setSubmitStatus(SubmitStatus.SubmitFailed);
    sub.setUnitTitle("Changed");
    assertEquals("Changed", sub.getUnitTitle());
    // Forcing a null status gives Undefined.
    root.setSubmitStatus_force(null);
    assertEquals(SubmitStatus.Undefined, root.getSubmitStatus());
  }
}
