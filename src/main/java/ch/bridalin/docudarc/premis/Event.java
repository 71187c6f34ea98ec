/*
 * Builds or wraps one PREMIS event element. The creating constructor appends a complete event with
 * a fresh UUID identifier and the current time with its offset. The wrapping constructor adopts an
 * existing element, and the getters read its children's text.
 */
package ch.bridalin.docudarc.premis;

import ch.bridalin.docutools.id.UniqueID;

import java.time.OffsetDateTime;

import org.dom4j.Element;

/**
 * One PREMIS event: what happened to an object, when, and with which outcome
 */
public class Event {

  private Element element;


  /** Constructor Create a new event dated now in the given PREMIS element */
  public Event(Element premisElement, String type, String detail, String outcome, String outcomeDetail) {
    // The children are added in this order: identifier, type, date and time, detail, then outcome
    // information with its detail note.
    element = premisElement.addElement("PREMIS:event");
    Element identifier = element.addElement("PREMIS:eventIdentifier");
    identifier.addElement("PREMIS:eventIdentifierType").setText("UUID");
    identifier.addElement("PREMIS:eventIdentifierValue").setText(UniqueID.getXML());
    element.addElement("PREMIS:eventType").setText(type);
    // OffsetDateTime.toString gives ISO 8601 with the local offset, the text that getDate returns.
    element.addElement("PREMIS:eventDateTime").setText(OffsetDateTime.now().toString());
    element.addElement("PREMIS:eventDetail").setText(detail);
    Element outcomeInformation = element.addElement("PREMIS:eventOutcomeInformation");
    outcomeInformation.addElement("PREMIS:eventOutcome").setText(outcome);
    outcomeInformation.addElement("PREMIS:eventOutcomeDetail").addElement("PREMIS:eventOutcomeDetailNote").setText(outcomeDetail);
  }


  /**
   * Keeps the element without checking its content; the getters read child elements by name.
   */
  public Event(Element eventElement) {
    element = eventElement;
  }


  public String getType() {
    return element.elementText("eventType");
  }

  /** @return the date and time in ISO 8601 */
  public String getDate() {
    return element.elementText("eventDateTime");
  }

  public String getDetail() {
    return element.elementText("eventDetail");
  }

  public String getOutcome() {
    // Goes through eventOutcomeInformation first, following the nesting that the creating
    // constructor builds.
    return element.element("eventOutcomeInformation").elementText("eventOutcome");
  }

  public String getOutcomeDetail() {
    return element.element("eventOutcomeInformation").element("eventOutcomeDetail").elementText("eventOutcomeDetailNote");
  }

  @Override
  public String toString() {
    return "[Event:" + getType() + " " + getDate() + " " + getDetail() + " " + getOutcome() + "]";
  }
}
