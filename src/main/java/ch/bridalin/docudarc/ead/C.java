/*
 * Wraps an EAD c element for one node. The public constructor builds a fresh c with the configured
 * level for new nodes and a did holding the title; parse wraps existing c elements and adds a did
 * where one is missing. Level, submit status and PIDs are read from and written to the element on
 * every call, and each write marks the document modified.
 */
package ch.bridalin.docudarc.ead;

import ch.bridalin.docudarc.common.NodeAbstract;
import ch.bridalin.docudarc.mdconfig.LevelOfDescription;
import ch.bridalin.docudarc.mets.dmdsec.DMDSectionWithEAD;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract.SubmitStatus;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * An EAD c: the description of one node. It holds the level of description (otherlevel), the did
 * with the unit title and the PIDs, the submit status and the values of the level's metadata
 * elements.
 */
public class C extends NodeAbstract {

  private static final String SubmitStatusType = "submitStatus";

  private Did did;


  /** Constructor Create a new c with the level for new nodes and the given unit title */
  public C(DMDSectionWithEAD dmdSection, Element parentElement, String unitTitle) {
    this.document = dmdSection.getDocument();
    this.parent = dmdSection;
    // level is always otherlevel, and the real level name lives in the otherlevel attribute. The
    // configuration must name an existing level for new nodes, or getName fails on null.
    this.element = parentElement.addElement("EAD:c").addAttribute("level", "otherlevel")
        .addAttribute("otherlevel", LevelOfDescription.getForNewNodes().getName());
    // The did is added right after the c is created, so it is the c's first child.
    did = new Did(this, element.addElement("EAD:did"));
    did.setUnitTitle(unitTitle);
  }


  private C(DMDSectionWithEAD dmdSection, Element element) {
    this.document = dmdSection.getDocument();
    this.parent = dmdSection;
    this.element = element;
    Element didElement = element.element("did");
    // A c without a did gets an empty one, so getDid never returns null.
    did = new Did(this, didElement != null ? didElement : element.addElement("EAD:did"));
  }


  /**
   * Reads the c elements directly under the parent element; the depth is that of the parent, and
   * c elements nested deeper are not read.
   */
  public static List<C> parse(DMDSectionWithEAD dmdSection, Element parentElement, int depth) {
    List<C> cs = new ArrayList<C>();
    for (Object o : parentElement.selectNodes("./EAD:c")) {
      cs.add(new C(dmdSection, (Element) o));
    }
    return cs;
  }


  public Did getDid() {
    return did;
  }


  /** @return the level of description, or null when the configuration has no level of that name */
  public LevelOfDescription getOtherLevel() {
    return LevelOfDescription.get(element.attributeValue("otherlevel"));
  }

  public void setOtherLevel(LevelOfDescription level) {
    element.addAttribute("otherlevel", level.getName());
    document.setIsModified();
  }


  /** @return the submit status; Undefined when none is stored */
  public SubmitStatus getSubmitStatus() {
    Node node = element.selectSingleNode("./EAD:processinfo[@type='" + SubmitStatusType + "']/EAD:p");
    return SubmitStatus.named(node == null ? null : node.getText());
  }

  /** Stores the submit status; null and Undefined remove it */
  public void setSubmitStatus(SubmitStatus submitStatus) {
    // The old status block is removed before any new one is added, so one write leaves a single
    // processinfo of this type; Undefined and null leave none.
    Node node = element.selectSingleNode("./EAD:processinfo[@type='" + SubmitStatusType + "']");
    if (node != null) {
      node.detach();
    }
    if (submitStatus != null && submitStatus != SubmitStatus.Undefined) {
      // The enum constant's name is stored, and getSubmitStatus hands that text back to named.
      element.addElement("EAD:processinfo").addAttribute("type", SubmitStatusType).addElement("EAD:p").setText(submitStatus.name());
    }
    // Marked modified even when the status is unchanged.
    document.setIsModified();
  }


  /** @return the PIDs: the texts of the did's unitid elements of type PID */
  public List<String> getPID() {
    List<String> pids = new ArrayList<String>();
    // Only unitid elements directly inside the did are read, in document order; an empty list
    // means no PID.
    for (Object o : did.getElement().selectNodes("./EAD:unitid[@type='PID']")) {
      pids.add(((Node) o).getText());
    }
    return pids;
  }


  @Override
  public String toString() {
    return "[C:" + element.attributeValue("otherlevel") + ":" + did.getUnitTitle() + "]";
  }
}
