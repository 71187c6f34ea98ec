/*
 * Keeps a dmdSec that is neither EAD nor DC as it is, adding nothing to what DMDSectionAbstract
 * does with its element.
 */
package ch.bridalin.docudarc.mets.dmdsec;

import ch.bridalin.docudarc.mets.Document;

import org.dom4j.Element;

/**
 * A dmdSec that is neither EAD nor DC: it is kept as it is
 */
public class DMDSectionGeneric extends DMDSectionAbstract {

  protected DMDSectionGeneric(Document document, Element element) {
    super(document, element);
  }
}
