/*
 * Base of every wrapper around one element. Subclass constructors fill document, element, parent
 * and sometimes id directly, and setters that change the element mark the owning document
 * modified.
 */
package ch.bridalin.docudarc.common;

import org.dom4j.Element;

/**
 * A part of a document that wraps one of its elements
 */
public abstract class NodeAbstract {

  protected DocumentAbstract document;
  protected Element element;
  protected String id;
  protected NodeAbstract parent;

  protected NodeAbstract() {}

  public DocumentAbstract getDocument() {
    return document;
  }

  public Element getElement() {
    return element;
  }

  public String getId() {
    return id;
  }

  /** Sets the id, also as the element's ID attribute */
  public void setId(String id) {
    // The id field and the ID attribute are kept equal, and an existing ID attribute is
    // overwritten; document must already be set.
    this.id = id;
    element.addAttribute("ID", id);
    document.setIsModified();
  }

  public NodeAbstract getParent() {
    return parent;
  }
}
