/*
 * Finds or creates the single amdSec under the mets root and indexes its digiprovMD entries by ID.
 * Existing entries are wrapped on parse, and new ones register themselves through add.
 */
package ch.bridalin.docudarc.mets.amdsec;

import ch.bridalin.docudarc.common.NodeAbstract;
import ch.bridalin.docudarc.mets.Document;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

/**
 * The AMDSection in the Document: the digital provenance of the nodes, keyed by their ADMID
 */
public class AMDSection extends NodeAbstract {

  private Map<String, DigiprovWithPremis> digiprovs = new HashMap<String, DigiprovWithPremis>();


  /** private Constructor, use parse() to create an AMDSection */
  private AMDSection(Document document) {
    this.document = document;
    this.element = (Element) document.selectSingleNode("./METS:mets/METS:amdSec");
    // Adding this element does not mark the document modified.
    if (this.element == null) { // no AMDSection found: create one as a direct child of the root
      this.element = document.getRootElement().addElement("METS:amdSec");
    }
    for (Object o : this.element.selectNodes("./METS:digiprovMD")) {
      add(new DigiprovWithPremis(this, (Element) o));
    }
  }


  public static AMDSection parse(Document document) {
    return new AMDSection(document);
  }


  public DigiprovWithPremis getDigiprov(String admId) {
    return digiprovs.get(admId);
  }


  protected void add(DigiprovWithPremis digiprov) {
    // A digiprov whose ID is already present replaces the earlier one in the map.
    digiprovs.put(digiprov.getId(), digiprov);
  }
}
