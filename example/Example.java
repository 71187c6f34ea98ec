/*
 * Runs the library end to end. It builds a SIP with no submission agreement or session id, prints
 * its node tree with no depth limit and its file section, writes mets.xml, then reopens it.
 */
import ch.bridalin.docudarc.mets.Document;

/**
 * The short example: creates a SIP from a source file or folder, prints its node tree and its
 * File Section, saves it, opens it again and prints its tree again.
 *
 * Arguments: source path, SIP folder
 */
public class Example {

  public static void main(String[] args) throws Exception {
    Document sip = Document.createFromFileOrFolder(args[0], args[1], null, null);
    System.out.println("Created SIP in " + sip.getSipFolder() + ":" + sip.getStructureMap().getRoot().treeString(Integer.MAX_VALUE));
    System.out.println(sip.getFileSection());
    sip.save();

    // Reopened read-only, so the second document refuses file operations; only its tree is
    // printed.
    Document reopened = Document.open(sip.getSipFolder() + "/" + Document.MetsFileName, true);
    System.out.println("Reopened " + Document.MetsFileName + ":" + reopened.getStructureMap().getRoot().treeString(Integer.MAX_VALUE));
  }
}
