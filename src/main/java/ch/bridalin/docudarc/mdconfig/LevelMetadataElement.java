/*
 * Reads one element definition from the levels configuration and performs every access to its
 * values in a node's EAD c. It counts instances, reads and writes values by position, appends and
 * removes instances, and creates missing path steps on demand. Values live only in the XML and are
 * found each time by evaluating the path under the node's c, so instance positions follow document
 * order at the moment of each call. Defaults come from a BeanShell expression, and non-empty
 * values must fully match an optional regular expression.
 */
package ch.bridalin.docudarc.mdconfig;

import bsh.EvalError;
import bsh.Interpreter;

import ch.bridalin.docudarc.ead.MetadataElementInstance;
import ch.bridalin.docudarc.exceptions.MetadataElementCantAddException;
import ch.bridalin.docudarc.exceptions.MetadataElementCantDeleteException;
import ch.bridalin.docudarc.exceptions.MetadataElementValidatorException;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.dom4j.Element;
import org.dom4j.Node;

/**
 * A metadata element of a level of description. Its values are stored in the node's EAD c at its
 * path (such as "EAD:did/EAD:unitdate"), one element per instance. A repeatable element has as
 * many instances as the c holds values; any other element has exactly one, which is empty until
 * its value is set.
 */
public class LevelMetadataElement {

  private final String id;
  private final String path;
  private final boolean isMandatory;
  private final boolean isRepeatable;
  private final boolean isAlwaysDisplayed;
  private final String defaultExpression;
  private final Pattern pattern;


  protected LevelMetadataElement(Element configuration) {
    id = configuration.attributeValue("id");
    path = configuration.attributeValue("path");
    // Boolean.parseBoolean gives false for a missing attribute and true only for "true" in any
    // case, so all three flags default to off.
    isMandatory = Boolean.parseBoolean(configuration.attributeValue("mandatory"));
    isRepeatable = Boolean.parseBoolean(configuration.attributeValue("repeatable"));
    isAlwaysDisplayed = Boolean.parseBoolean(configuration.attributeValue("alwaysDisplayed"));
    defaultExpression = configuration.attributeValue("default");
    String regex = configuration.attributeValue("pattern");
    // Compiled once while the configuration loads, so an invalid regex fails while the levels are
    // being read.
    pattern = regex == null ? null : Pattern.compile(regex);
  }


  public String getId() {
    return id;
  }

  public boolean isMandatory() {
    return isMandatory;
  }

  public boolean isRepeatable() {
    return isRepeatable;
  }

  public boolean isAlwaysDisplayed() {
    return isAlwaysDisplayed;
  }

  /**
   * @return the value of the BeanShell default-value expression, or null when there is none
   */
  public String getDefaultValue() throws EvalError {
    // Each call uses a new interpreter, so the expression is evaluated afresh every time and no
    // state carries over between calls.
    return defaultExpression == null ? null : String.valueOf(new Interpreter().eval(defaultExpression));
  }


  public List<MetadataElementInstance> getMetadataElementInstancesOfNode(NodeAbstract node) {
    // A repeatable element with three values yields instances 0 to 2, and with none an empty list.
    // A non-repeatable one always yields instance 0, even when the c holds no value or several.
    int count = isRepeatable ? getElementsOfNode(node).size() : 1;
    List<MetadataElementInstance> instances = new ArrayList<MetadataElementInstance>();
    for (int i = 0; i < count; i++) {
      instances.add(new MetadataElementInstance(this, node, i));
    }
    return instances;
  }

  /** Only a repeatable element can have more than its one instance */
  public boolean canAddOneInstanceToNode(NodeAbstract node) {
    return isRepeatable;
  }

  /** Adds an instance holding the default value, or an empty one */
  public void addMetadataElementInstanceToNode(NodeAbstract node) throws MetadataElementCantAddException, EvalError {
    if (!canAddOneInstanceToNode(node)) {
      throw new MetadataElementCantAddException("Metadata element '" + id + "' is not repeatable: it has one instance only");
    }
    String defaultValue = getDefaultValue();
    // Appended after the existing values, so the new instance takes an index equal to the previous
    // count; a missing default gives empty text.
    createElementInNode(node).setText(defaultValue == null ? "" : defaultValue);
    node.getDocument().setIsModified();
  }

  /** The one instance of an element that is not repeatable, and the last one of a mandatory element, may not go */
  public void deleteMetadataElementInstanceFromNode(NodeAbstract node, int index) throws MetadataElementCantDeleteException {
    List<Element> elements = getElementsOfNode(node);
    // Checks run in this order: not repeatable, index out of range, then mandatory with one value
    // left. A mandatory element with two values can lose one, but not the last.
    if (!isRepeatable) {
      throw new MetadataElementCantDeleteException("Metadata element '" + id + "' is not repeatable: its one instance can not be deleted");
    }
    if (index < 0 || index >= elements.size()) {
      throw new MetadataElementCantDeleteException("Metadata element '" + id + "' has no instance " + index);
    }
    if (isMandatory && elements.size() == 1) {
      throw new MetadataElementCantDeleteException("Metadata element '" + id + "' is mandatory: its last instance can not be deleted");
    }
    elements.get(index).detach();
    node.getDocument().setIsModified();
  }


  /** @return the value of that instance, or null when it is not set */
  public String getValueFromNode(int index, NodeAbstract node) {
    List<Element> elements = getElementsOfNode(node);
    // A missing value reads as null, which is how a non-repeatable element reports its instance
    // before it is first set.
    return index < elements.size() ? elements.get(index).getText() : null;
  }

  public List<String> getAllValuesFromNode(NodeAbstract node) {
    List<String> values = new ArrayList<String>();
    for (Element element : getElementsOfNode(node)) {
      values.add(element.getText());
    }
    return values;
  }

  /**
   * A value that is not empty must match the element's pattern. Setting the value right after the
   * last instance adds an instance.
   */
  public void setValueInNode(int index, String value, NodeAbstract node) throws MetadataElementValidatorException {
    // matches() needs the whole value to fit the pattern. Null and empty values skip the check, so
    // clearing a value always passes validation.
    if (pattern != null && value != null && !value.isEmpty() && !pattern.matcher(value).matches()) {
      throw new MetadataElementValidatorException("Value '" + value + "' of metadata element '" + id + "' does not match '" + pattern + "'");
    }
    List<Element> elements = getElementsOfNode(node);
    // With two values, index 2 appends a third and index 3 throws; a non-repeatable element
    // accepts only index 0.
    if (index > elements.size() || (!isRepeatable && index > 0)) {
      throw new IndexOutOfBoundsException("Metadata element '" + id + "' has no instance " + index);
    }
    Element element = index < elements.size() ? elements.get(index) : createElementInNode(node);
    // Null is stored as empty text, so the element and its instance stay.
    element.setText(value == null ? "" : value);
    node.getDocument().setIsModified();
  }

  /** Removes all values */
  public void clearValueInNode(NodeAbstract node) {
    for (Element element : getElementsOfNode(node)) {
      // Only the elements matched by the full path are removed; parent steps such as a did stay.
      element.detach();
    }
    node.getDocument().setIsModified();
  }


  private List<Element> getElementsOfNode(NodeAbstract node) {
    List<Element> elements = new ArrayList<Element>();
    for (Node n : getCElement(node).selectNodes("./" + path)) {
      elements.add((Element) n);
    }
    return elements;
  }

  /** Creates the last step of the path, and the steps before it that are missing */
  private Element createElementInNode(NodeAbstract node) {
    Element parent = getCElement(node);
    // For "EAD:did/EAD:unitdate", an existing did is reused and a unitdate is appended to it; a
    // one-step path adds directly to the c.
    String[] steps = path.split("/");
    for (int i = 0; i < steps.length - 1; i++) {
      Element child = (Element) parent.selectSingleNode("./" + steps[i]);
      parent = child != null ? child : parent.addElement(steps[i]);
    }
    return parent.addElement(steps[steps.length - 1]);
  }

  private Element getCElement(NodeAbstract node) {
    // The node must already have an EAD descriptive section with its c.
    return node.getMyDMDSectionWithEAD().getC().getElement();
  }

  @Override
  public String toString() {
    return "[LevelMetadataElement:" + id + "]";
  }
}
