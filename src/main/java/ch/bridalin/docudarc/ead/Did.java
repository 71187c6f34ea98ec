/*
 * Wraps the did element of a C and reads or writes its single unit title child.
 */
package ch.bridalin.docudarc.ead;

import ch.bridalin.docudarc.common.NodeAbstract;

import org.dom4j.Element;

/**
 * The EAD did of a c: its descriptive identification
 */
public class Did extends NodeAbstract {

  protected Did(C parent, Element element) {
    this.document = parent.getDocument();
    this.parent = parent;
    this.element = element;
  }


  /** @return the unit title, or null when there is none */
  public String getUnitTitle() {
    return element.elementText("unittitle");
  }

  public void setUnitTitle(String unitTitle) {
    // An existing unittitle is overwritten, so no second one is added; a new one is appended at
    // the end of the did.
    Element unitTitleElement = element.element("unittitle");
    if (unitTitleElement == null) {
      unitTitleElement = element.addElement("EAD:unittitle");
    }
    unitTitleElement.setText(unitTitle);
    document.setIsModified();
  }
}
