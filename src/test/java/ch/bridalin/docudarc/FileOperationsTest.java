/*
 * Tests insert, rename, move and delete on the structure map and checks that the METS, the fileSec
 * and the copied files on disk stay in step after each step and after a save and reopen. Name
 * clashes and a read-only document must change nothing and throw the expected exceptions. A file
 * deleted from disk after saving has to show up as unreadable when the SIP is reopened.
 */
package ch.bridalin.docudarc;

import static org.junit.Assert.*;

import ch.bridalin.docudarc.exceptions.FileAlreadyExistsException;
import ch.bridalin.docudarc.exceptions.FileOperationNotAllowedException;
import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.filesec.File;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;
import ch.bridalin.docudarc.mets.structmap.NodeFolder;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileOperationsTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private java.io.File source;
  private Document sip;
  private NodeFolder root;

  @Before
  public void createSip() throws Exception {
    source = Sources.make(tmp.getRoot());
    sip = Document.createFromFileOrFolder(source.getPath(), tmp.getRoot() + "/sip", null, null);
    root = (NodeFolder) sip.getStructureMap().getRoot();
  }

  private NodeAbstract node(String label) {
    return sip.getStructureMap().getRoot().searchLabel(label).get(0);
  }

  /** Every fileSec entry and node has its file, and every file on disk has its node */
  private void assertConsistent(Document document) throws Exception {
    // Files.walk counts the root folder itself, which is why its count equals getWithDescendants
    // including the root; the hidden source file is never copied, so it adds nothing.
    NodeAbstract top = document.getStructureMap().getRoot();
    for (File file : document.getFileSection().getFiles()) {
      assertTrue(file.getHref(), new java.io.File(file.getAbsoluteFilePath()).exists());
    }
    for (NodeAbstract node : top.getWithDescendants()) {
      assertTrue(node.getPathString(), node.getFile().exists());
    }
    try (Stream<java.nio.file.Path> paths = Files.walk(top.getFile().toPath())) {
      assertEquals(paths.count(), top.getWithDescendants().size());
    }
    assertEquals(top.getWithDescendants().stream().filter(NodeAbstract::isFile).count(), document.getFileSection().getFiles().size());
  }

  @Test
  public void insertRenameMoveDeleteAndReopen() throws Exception {
    NodeFolder sub = (NodeFolder) node("sub");
    sub.insertFileOrFolder(Sources.write(tmp.newFile("extra.txt"), "x".getBytes()).getPath());
    java.io.File folder = tmp.newFolder("outside", "deeper");
    Sources.write(new java.io.File(folder, "deep.txt"), "deep".getBytes());
    // Passing the parent of deeper inserts the whole outside folder, with its subfolder, into sub.
    sub.insertFileOrFolder(folder.getParent());
    assertEquals("source/sub/outside/deeper/deep.txt", node("deep.txt").getPathString());
    assertConsistent(sip);

    node("notes.txt").rename("renamed.txt");
    sub.rename("subRenamed");
    // A rename records a Renaming event at index 0.
    assertEquals("Renaming", node("renamed.txt").getMyEvent(0).getType());
    assertConsistent(sip);

    node("renamed.txt").moveTo((NodeFolder) node("deeper"));
    NodeAbstract moved = node("renamed.txt");
    assertEquals("source/subRenamed/outside/deeper/renamed.txt", moved.getPathString());
    // Renaming and then moving gives two events, with the move at index 1.
    assertEquals("Path Modification", moved.getMyEvent(1).getType());
    assertNotNull(moved.getMyEvent(1).getDate());
    assertEquals("Success", moved.getMyEvent(1).getOutcome());
    try {
      // Moving sub into its own descendant deeper throws an IOException.
      sub.moveTo((NodeFolder) node("deeper"));
      fail();
    }
    catch (IOException expected) {}
    assertConsistent(sip);

    NodeAbstract outside = node("outside");
    node("report.pdf").delete();
    // Deleting outside also removes renamed.txt and deep.txt inside it, so only extra.txt and
    // image.png remain in the fileSec.
    outside.delete();
    assertEquals("Deletion", outside.getMyEvents().get(0).getType());
    assertNull(sip.getDMDSection(outside.getDmdIdEAD()));
    assertEquals(Arrays.asList("extra.txt", "image.png"), sip.getFileSection().getFiles().stream()
        .map(f -> f.getFile().getName()).sorted().collect(Collectors.toList()));
    assertConsistent(sip);

    sip.save();
    Document reopened = Document.open(sip.getSipFolder() + "/mets.xml", false);
    assertConsistent(reopened);
    assertEquals(root.treeString(9), reopened.getStructureMap().getRoot().treeString(9));
    assertTrue(reopened.getStructureMap().getRoot().searchLabel("image.png").get(0).canRead());
  }

  @Test
  public void nameClashesChangeNothing() throws Exception {
    try {
      node("notes.txt").rename("report.pdf");
      fail();
    }
    catch (FileAlreadyExistsException expected) {}
    try {
      root.insertFileOrFolder(new java.io.File(source, "notes.txt").getPath());
      fail();
    }
    catch (FileAlreadyExistsException expected) {}
    try {
      // notes.txt already sits in root, so moving it there clashes with itself.
      node("notes.txt").moveTo(root);
      fail();
    }
    catch (FileAlreadyExistsException expected) {}
    assertEquals("notes.txt", node("notes.txt").getLabel());
    assertConsistent(sip);
  }

  @Test
  public void readOnlyRefusesFileOperations() throws Exception {
    sip.save();
    Document readOnly = Document.open(sip.getSipFolder() + "/mets.xml", true);
    NodeFolder top = (NodeFolder) readOnly.getStructureMap().getRoot();
    NodeAbstract notes = top.searchLabel("notes.txt").get(0);
    String tree = top.treeString(9);
    for (ThrowingRunnable operation : new ThrowingRunnable[] {
        () -> notes.rename("x.txt"), () -> notes.moveTo((NodeFolder) top.searchLabel("sub").get(0)), notes::delete,
        () -> top.insertFileOrFolder(tmp.newFile("new.txt").getPath()) }) {
      try {
        operation.run();
        fail();
      }
      catch (FileOperationNotAllowedException expected) {}
    }
    // None of the refused operations changed the tree.
    assertEquals(tree, top.treeString(9));
    assertConsistent(readOnly);
  }

  /**
   * Lets the lambdas throw checked exceptions, which Runnable does not allow.
   */
  interface ThrowingRunnable {
    void run() throws Exception;
  }

  @Test
  public void missingFileIsSeenWhenOpening() throws Exception {
    sip.save();
    Files.delete(node("image.png").getFile().toPath());
    // Opening still succeeds after a tracked file was deleted from disk.
    Document reopened = Document.open(sip.getSipFolder() + "/mets.xml", false);
    NodeAbstract image = reopened.getStructureMap().getRoot().searchLabel("image.png").get(0);
    assertFalse(image.fileExists());
    assertTrue(reopened.isAtLeastOneFileNotReadable());
    assertTrue(reopened.getStructureMap().getRoot().searchLabel("notes.txt").get(0).canWrite());
  }
}
