/*
 * Wraps a METS dmdSec element, either building a new one in the document tree or adopting one that
 * already exists. The public constructor creates the element, inserts it just before the AMD
 * section's element in the root content, gives it a generated ID and registers it with the
 * document, while the protected constructor only reads the existing ID. parse picks a subclass for
 * each dmdSec by the MDTYPE of its mdWrap child and returns the sections keyed by ID. delete
 * unregisters the section from the document before detaching its element.
 */
package ch.bridalin.docudarc.mets.dmdsec;

import ch.bridalin.docudarc.common.DocumentAbstract;
import ch.bridalin.docudarc.common.NodeAbstract;
import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docutools.id.UniqueID;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * The DMDSection in the Document
 */
public abstract class DMDSectionAbstract extends NodeAbstract {

  
  /** Constructor Create a new DMDSection, inserted before the AMDSection */
  public DMDSectionAbstract(DocumentAbstract document) {
    this.document = document;
    element = DocumentHelper.createElement("METS:dmdSec");
    // The AMD section's element must already sit in the root content; inserting at its index moves
    // it one slot later, so the new dmdSec lands directly in front of it.
    int amdSectionIndex = this.document.getRootElement().content().indexOf(((Document)this.document).getAMDSection().getElement());
    this.document.getRootElement().content().add(amdSectionIndex, element);    
    setId(UniqueID.getXML());
    ((Document)this.document).addDMDSection(this);
  }
  


  protected DMDSectionAbstract(Document document, Element element) {
    this.document = document;
    this.element = element;
    this.id = this.element.attributeValue("ID"); // required by METS
  }
  

  public static Map<String, DMDSectionAbstract> parse(Document document) {
    Map<String, DMDSectionAbstract> dmdSecs = new HashMap<String, DMDSectionAbstract>();
    // The XPath is evaluated from the document node, so only dmdSec children of the mets root are
    // found, not nested ones.
    List dmdSecNodes = document.selectNodes("./METS:mets/METS:dmdSec");
    DMDSectionAbstract dmdSection;
    if (dmdSecNodes.size() == 0) {
      return dmdSecs;
    }
    for (Object o : dmdSecNodes) {
      Element element = (Element) o;
      // EAD is tested first, so an element holding both an EAD and a DC mdWrap becomes an EAD
      // section; one with neither becomes a generic section.
      if (element.selectSingleNode("./METS:mdWrap[@MDTYPE = 'EAD']") != null ) {
        dmdSection = new DMDSectionWithEAD(document, element);
        // Keys come from the ID attribute, so with duplicate IDs the later element in document
        // order replaces the earlier one in the map.
        dmdSecs.put(dmdSection.id, dmdSection);
      }
      else {
        if (element.selectSingleNode("./METS:mdWrap[@MDTYPE = 'DC']") != null) {
          dmdSection = new DMDSectionWithOAI_DC(document, element);
          dmdSecs.put(dmdSection.id, dmdSection);
        }
        else {
          dmdSection = new DMDSectionGeneric(document, element);
          dmdSecs.put(dmdSection.id, dmdSection);
        }
      }
    }
    return dmdSecs;
  }

  
  /**
   * Removes the section from the document's registry, marks the document modified and then takes
   * the element out of the XML tree.
   */
  public void delete() {
    ((Document)document).deleteDMDSection(this);
    document.setIsModified();
    element.detach();
  }
 
  
  @Override
  public String toString() {
    return  new StringBuilder("\n[DMDSection:").append(id).append("\n").append("]").toString();
    }
  
}
