/*
 * Checks size, count, depth and path arithmetic on a small known tree, and the breadth-first,
 * depth-first and sorted orders of its nodes. It also checks text search over labels, titles and
 * MIME types, lookup by id, and the depth limit of treeString.
 */
package ch.bridalin.docudarc;

import static org.junit.Assert.*;

import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private static List<String> labels(List<NodeAbstract> nodes) {
    return nodes.stream().map(NodeAbstract::getLabel).collect(Collectors.toList());
  }

  /** top/a.txt (100 bytes), top/x/b.txt (300), top/x/y/c.txt (600) */
  private NodeAbstract makeTree() throws Exception {
    File top = tmp.newFolder("top");
    new File(top, "x/y").mkdirs();
    Sources.write(new File(top, "a.txt"), new byte[100]);
    Sources.write(new File(top, "x/b.txt"), new byte[300]);
    Sources.write(new File(top, "x/y/c.txt"), new byte[600]);
    return Document.createFromFileOrFolder(top.getPath(), tmp.getRoot() + "/sip", null, null).getStructureMap().getRoot();
  }

  @Test
  public void sizesCountsAndOrders() throws Exception {
    NodeAbstract root = makeTree();
    NodeAbstract x = root.searchLabel("x").get(0);
    NodeAbstract c = root.searchLabel("c.txt").get(0);
    assertEquals(1000L, root.getSize().longValue());
    assertEquals(900L, x.getSize().longValue());
    // Relative size is a percentage of the root: 900 of 1000 bytes gives 90.
    assertEquals(90L, x.getRelativeSize().longValue());
    // Five descendants: a.txt, x, b.txt, y and c.txt.
    assertEquals(5, root.getDescendantCount());
    assertEquals(3, root.getTreeDepth());
    // Depth counts from the root at 0: top, x, y, c.txt gives 3, and the tree path holds those 4
    // nodes.
    assertEquals(3, c.getDepth());
    assertEquals(4, c.getTreePath().getPathCount());
    assertEquals("top/x/y/c.txt", c.getPathString());
    assertEquals(root.getDocument().getSipFolder() + "/top/x/y/c.txt", c.getAbsolutePathString());
    assertEquals(tmp.getRoot().getPath() + "/top/x/y/c.txt", c.getOriginalPathString());

    List<NodeAbstract> breadthFirst = root.getWithDescendants();
    assertEquals(6, breadthFirst.size());
    for (int i = 1; i < breadthFirst.size(); i++) {
      assertTrue(breadthFirst.get(i - 1).getDepth() <= breadthFirst.get(i).getDepth());
    }
    List<String> depthFirst = labels(root.getWithDescendantsDepthFirst());
    assertEquals("top", depthFirst.get(0));
    assertEquals(depthFirst.indexOf("y") + 1, depthFirst.indexOf("c.txt"));
    // Drops b.txt from the first four nodes under x, so the check passes whether b.txt comes
    // before or after the y subtree.
    assertEquals(Arrays.asList("x", "y", "c.txt"), labels(x.getWithDescendantsDepthFirst()).subList(0, 4).stream()
        .filter(l -> !l.equals("b.txt")).collect(Collectors.toList()));
  }

  @Test
  public void searchAndPrint() throws Exception {
    NodeAbstract root = makeTree();
    NodeAbstract b = root.searchLabel("b.txt").get(0);
    b.setUnitTitle("Minutes of the board");
    // The search ignores case and matches parts of the unit title.
    assertTrue(b.searchFor("BOARD"));
    assertTrue(root.searchLabel("c.txt").get(0).searchFor("c.t"));
    assertTrue(b.searchFor("text/plain"));
    // The MIME type matches on the file but not on the folder, and a search for spaces only finds
    // nothing.
    assertFalse(root.searchFor("text/plain"));
    assertFalse(b.searchFor("  "));
    assertSame(b, root.searchId(b.getAdmId()));
    assertTrue(root.isFolder() && b.isFile());

    String tree = root.treeString(1);
    assertTrue(tree.contains("[NodeFolder:x|"));
    // treeString(1) prints depth 1 (x) but not depth 2 (y).
    assertFalse(tree.contains("[NodeFolder:y|"));
    List<NodeAbstract> sorted = root.getWithDescendants();
    Collections.sort(sorted);
    // The sorted order puts the three folders before the three files, each group in name order.
    assertEquals(Arrays.asList("top", "x", "y", "a.txt", "b.txt", "c.txt"), labels(sorted));
  }
}
