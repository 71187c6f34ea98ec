/*
 * Wraps the Dublin Core block of a descriptive section. parse finds an existing dc element inside
 * a dmdSec, create builds a new DC section around a copy of a standalone oai_dc document, and
 * getValues reads the child elements into name-keyed lists. The wrapper keeps no copy of the
 * values, so each read reflects the current element.
 */
package ch.bridalin.docudarc.dc;

import ch.bridalin.docudarc.common.NodeAbstract;
import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.dmdsec.DMDSectionWithOAI_DC;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

/**
 * Dublin Core metadata in the OAI_DC form: an oai_dc:dc element in the xmlData of its dmdSec
 */
public class OAI_DC extends NodeAbstract {

  public static final String OAI_DCNamespaceURI = "http://www.openarchives.org/OAI/2.0/oai_dc/";


  private OAI_DC(DMDSectionWithOAI_DC parent, Element dcElement) {
    this.document = parent.getDocument();
    this.parent = parent;
    this.element = dcElement;
  }


  /**
   * @return the OAI_DC in the dmdSec element, or null when it holds none
   */
  public static OAI_DC parse(DMDSectionWithOAI_DC dmdSection, Element dmdSecElement) {
    // Matched by local name only, so a dc element under any prefix is found; with several, the
    // first in document order wins.
    Element dcElement = (Element) dmdSecElement.selectSingleNode("./METS:mdWrap/METS:xmlData/*[local-name()='dc']");
    return dcElement == null ? null : new OAI_DC(dmdSection, dcElement);
  }


  /**
   * Makes a new DC dmdSec holding a copy of the source document's oai_dc:dc root.
   *
   * @return the new OAI_DC, or null when the source is no OAI_DC document
   */
  public static OAI_DC create(Document document, org.dom4j.Document oaiDcSourceDocument) {
    Element sourceRoot = oaiDcSourceDocument.getRootElement();
    // Both the local name and the namespace must match, so a dc root in any other namespace is
    // refused.
    if (sourceRoot == null || !sourceRoot.getName().equals("dc") || !OAI_DCNamespaceURI.equals(sourceRoot.getNamespaceURI())) {
      return null;
    }
    DMDSectionWithOAI_DC dmdSection = new DMDSectionWithOAI_DC(document);
    Element xmlData = dmdSection.getElement().addElement("METS:mdWrap").addAttribute("MDTYPE", "DC").addElement("METS:xmlData");
    // A deep copy, so the new section shares no nodes with the source document, which stays
    // unchanged.
    Element dcElement = sourceRoot.createCopy();
    xmlData.add(dcElement);
    OAI_DC oaiDc = new OAI_DC(dmdSection, dcElement);
    dmdSection.setOaiDc(oaiDc);
    return oaiDc;
  }


  /**
   * @return the values of each Dublin Core element, keyed by its name (such as "title"), in the order of the elements
   */
  public Map<String, List<String>> getValues() {
    Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
    for (Element dcElement : element.elements()) {
      // Repeated names collect under the position where they first appear: title, creator, title
      // with texts A, B, C gives {title=[A, C], creator=[B]}.
      values.computeIfAbsent(dcElement.getName(), name -> new ArrayList<String>()).add(dcElement.getText());
    }
    return values;
  }


  @Override
  public String toString() {
    return "[OAI_DC:" + getValues() + "]";
  }
}
