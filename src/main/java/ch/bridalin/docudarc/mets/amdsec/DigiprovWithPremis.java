/*
 * Wraps one digiprovMD whose xmlData holds a PREMIS root, and keeps the events found in it plus
 * those added since. A new one is built under the document's AMD section with the node's ADMID as
 * its ID. An existing one is read without touching the document's modified flag.
 */
package ch.bridalin.docudarc.mets.amdsec;

import ch.bridalin.docudarc.common.NodeAbstract;
import ch.bridalin.docudarc.premis.Event;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The digital provenance of one node: a METS digiprovMD holding PREMIS events
 */
public class DigiprovWithPremis extends NodeAbstract {

  private static final String PREMISNamespacePrefix = "PREMIS";
  private static final String PREMISNamespaceURI = "info:lc/xmlns/premis-v2";

  private Element premisElement;
  private List<Event> events = new ArrayList<Event>();


  /** Constructor Create a new digiprov, registered in the AMD section under the node's ADMID */
  public DigiprovWithPremis(ch.bridalin.docudarc.mets.structmap.NodeAbstract node) {
    this.document = node.getDocument();
    AMDSection amdSection = node.getDocument().getAMDSection();
    this.parent = amdSection;
    this.element = amdSection.getElement().addElement("METS:digiprovMD");
    // Sets both the field and the ID attribute and marks the document modified. It must come
    // before amdSection.add, which keys the map by this id.
    setId(node.getAdmId());
    Element xmlData = this.element.addElement("METS:mdWrap").addAttribute("MDTYPE", "PREMIS").addElement("METS:xmlData");
    premisElement = xmlData.addElement(QName.get("premis", PREMISNamespacePrefix, PREMISNamespaceURI)).addAttribute("version", "2.2");
    amdSection.add(this);
  }


  /**
   * Expects an mdWrap/xmlData with a premis child; events are read in element order.
   */
  protected DigiprovWithPremis(AMDSection parent, Element element) {
    this.document = parent.getDocument();
    this.parent = parent;
    this.element = element;
    this.id = element.attributeValue("ID"); // required by METS
    Element xmlData = (Element) element.selectSingleNode("./METS:mdWrap/METS:xmlData");
    premisElement = xmlData.element("premis");
    for (Element eventElement : premisElement.elements("event")) {
      events.add(new Event(eventElement));
    }
  }


  public void addNewEvent(String type, String detail, String outcome, String outcomeDetail) {
    events.add(new Event(premisElement, type, detail, outcome, outcomeDetail));
    document.setIsModified();
  }


  /** @return the events, the oldest first */
  public List<Event> getEvents() {
    // The live list: events read from the file in element order, followed by those added through
    // addNewEvent.
    return events;
  }
}
