/*
 * Descriptive metadata section whose payload is EAD inside mdWrap/xmlData, exposing its top-level
 * c. Building one from a structure map node adds an mdWrap with MDTYPE EAD, declares the EAD
 * namespace on the root, creates the ead/eadheader/archdesc/dsc skeleton and a new C labelled from
 * the node. Loading accepts either a complete ead/archdesc/dsc path or a bare c directly under
 * xmlData, which is moved into a newly built skeleton. After that the first c under dsc is parsed.
 * A missing c is only recorded through remember and leaves c null.
 */
package ch.bridalin.docudarc.mets.dmdsec;

import ch.bridalin.docudarc.ead.C;
import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;
import ch.bridalin.docutools.file.FileUtil;

import org.dom4j.Element;
import org.dom4j.Namespace;

public class DMDSectionWithEAD extends DMDSectionAbstract {

  private static final String EADNamespacePrefix = "EAD";
  private static final String EADNamespaceURI = "urn:isbn:1-931666-22-9";
  
  /**
   * Top-level c of this section; stays null when loading found no c.
   */
  private C c;

  /** Constructor Create a new DMDSection with introductionary value */
  public DMDSectionWithEAD(NodeAbstract node){
    super(node.getDocument());
    Element mdWrap = element.addElement("METS:mdWrap").addAttribute("MDTYPE", "EAD");
    Element xmlData = mdWrap.addElement("METS:xmlData");
    // Binds the EAD prefix on the root element so the EAD: names created below resolve in the
    // written document.
    document.getRootElement().add(new Namespace(EADNamespacePrefix, EADNamespaceURI));
    Element dscElement = createIntermediaryArchdescElement(xmlData);
    // File nodes are labelled through FileUtil.asFileNameWithoutExtension, folder nodes with their
    // label unchanged.
    c = new C(this, dscElement, node.isFile() ? FileUtil.asFileNameWithoutExtension(node.getLabel()) : node.getLabel());
  }


  protected DMDSectionWithEAD(Document document, Element element) {
    super(document, element);
    Element xmlDataElement = (Element) this.element.selectSingleNode("./METS:mdWrap/METS:xmlData");
    
    // Handles the short layout in which a c sits directly under xmlData with no surrounding
    // ead/archdesc/dsc.
    if (xmlDataElement.selectSingleNode("./EAD:ead/EAD:archdesc/EAD:dsc") == null) {  // No ead with archdesc/dsc: wrap the c into one
      Element cElement = (Element) xmlDataElement.selectSingleNode("./EAD:c");
      if (cElement == null) {
        ch.bridalin.docutools.exception.Exception.remember("Mandatory EAD:c element missing in dmdSec in path: '" + xmlDataElement.getPath() + "'");
        return;
      }
      // The skeleton is appended next to the existing c, and the c is then moved into its dsc.
      Element dscElement = createIntermediaryArchdescElement(xmlDataElement);
      
      // dom4j refuses to add an element that still has a parent, so the c must be detached before
      // it joins the dsc.
      cElement.detach();
      dscElement.add(cElement);
    }
    
    // Whichever branch ran above, this path now exists, because the early return is the only way
    // past the wrapping step without a dsc.
    Element parentOfCElement = (Element) this.element.selectSingleNode("./METS:mdWrap/METS:xmlData/" 
        + "EAD:ead/EAD:archdesc/EAD:dsc");
    // A dsc that exists but has no c is reported in the same way and leaves c null.
    if (parentOfCElement.selectSingleNode("./EAD:c") == null) {
      ch.bridalin.docutools.exception.Exception.remember("Mandatory EAD:c element missing in dmdSec in path: '" + parentOfCElement.getPath() + "'");
      return;
    }
    // Takes the first entry of the list that C.parse returns for the dsc.
    c = (C) C.parse(this, parentOfCElement, 0).get(0); // No parse children yet
  }


  /**
   * Get the top-level c of this section
   */
  public C getC() {
    return c;
  }
  
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder("\n[DMDSection:" + id);
    // Prints "null" for the c when loading found none.
    buf.append("\n\t" + c);
    buf.append("\n]");
    return  buf.toString();
  }
  
  /**
   * Creates EAD header, archdesc, and dsc elements, because they are mandatory
   * 
   * @param xmlData the METS:xmlData element to add the EAD elements to
   * @return the created dsc element
   */
  private Element createIntermediaryArchdescElement(Element xmlData) {
    // Builds the minimal EAD structure under the given xmlData and returns the empty dsc that
    // receives the c.
    Element eadElement = xmlData.addElement("EAD:ead");
    Element eadHeader = eadElement.addElement("EAD:eadheader");
    eadHeader.addElement("EAD:eadid");
    eadHeader.addElement("EAD:filedesc").addElement("EAD:titlestmt").addElement("EAD:titleproper");
    Element archdescElement = eadElement.addElement("EAD:archdesc").addAttribute("level", "otherlevel");
    archdescElement.addElement("EAD:did").addElement("EAD:unittitle");
    return archdescElement.addElement("EAD:dsc");
  }

}
