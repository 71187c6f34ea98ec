/*
 * Descriptive metadata section carrying Dublin Core in OAI_DC form. A new section starts without
 * an OAI_DC object until setOaiDc supplies one, while a loaded section parses its element through
 * OAI_DC.parse.
 */
package ch.bridalin.docudarc.mets.dmdsec;

import ch.bridalin.docudarc.dc.OAI_DC;
import ch.bridalin.docudarc.mets.Document;

import org.dom4j.Element;

public class DMDSectionWithOAI_DC extends DMDSectionAbstract {

  private OAI_DC oaiDc;
  
  /** Constructor Create a new DMDSection with OAI_DC without any value*/
  public DMDSectionWithOAI_DC(Document document){
    // Creates only the bare dmdSec; no mdWrap or OAI_DC content is added here.
    super(document);
  }

  
  protected DMDSectionWithOAI_DC(Document document, Element element) {
    super(document, element);
    oaiDc = OAI_DC.parse(this, this.element);
  }
  
  
  public void setOaiDc(OAI_DC oaiDc) {
    this.oaiDc = oaiDc;
  }

  
  public OAI_DC getOaiDc() {
    return oaiDc;
  }

  
  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder("\n[DMDSection:" + id);
    // The null check covers sections built by the public constructor that never received an OAI_DC
    // object.
    if (oaiDc != null) {
      buf.append("\n\t" + oaiDc);
    }
    buf.append("\n]");
    return  buf.toString();
  }  
}
