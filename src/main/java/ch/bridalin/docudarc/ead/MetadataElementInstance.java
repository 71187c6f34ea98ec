/*
 * Addresses one value of a configured metadata element in a node by its position. It caches
 * nothing, so every read and write goes through the LevelMetadataElement against the current EAD
 * c.
 */
package ch.bridalin.docudarc.ead;

import bsh.EvalError;

import ch.bridalin.docudarc.exceptions.MetadataElementValidatorException;
import ch.bridalin.docudarc.mdconfig.LevelMetadataElement;
import ch.bridalin.docudarc.mets.structmap.NodeAbstract;

/**
 * One instance (one value) of a level's metadata element in a node
 */
public class MetadataElementInstance {

  private final LevelMetadataElement levelMetadataElement;
  private final NodeAbstract node;
  /**
   * Position among the node's elements at the configured path. Once an earlier instance is
   * deleted, the same index names the next value, and an index past the end reads null.
   */
  private final int index;


  public MetadataElementInstance(LevelMetadataElement levelMetadataElement, NodeAbstract node, int index) {
    this.levelMetadataElement = levelMetadataElement;
    this.node = node;
    this.index = index;
  }


  public LevelMetadataElement getLevelMetadataElement() {
    return levelMetadataElement;
  }

  public int getIndex() {
    return index;
  }

  /** @return the value, or null when it was never set */
  public String getValue() {
    return levelMetadataElement.getValueFromNode(index, node);
  }

  public boolean isMandatoryButNotSet() {
    return levelMetadataElement.isMandatory() && isEmpty();
  }

  /** Mandatory and always-displayed elements are displayed, the others when they have a value */
  public boolean isToBeDisplayed() {
    return levelMetadataElement.isMandatory() || levelMetadataElement.isAlwaysDisplayed() || !isEmpty();
  }

  /** An empty value gets the element's default value, if it has one */
  public void initializeValueIfNecessary() throws EvalError, MetadataElementValidatorException {
    // Only null and the empty string count as unset; a value of spaces is kept.
    if (!isEmpty()) {
      return;
    }
    String defaultValue = levelMetadataElement.getDefaultValue();
    if (defaultValue != null) {
      // The default is evaluated again on each call and must still match the element's pattern, or
      // MetadataElementValidatorException is thrown.
      levelMetadataElement.setValueInNode(index, defaultValue, node);
    }
  }


  private boolean isEmpty() {
    String value = getValue();
    return value == null || value.isEmpty();
  }

  @Override
  public String toString() {
    return "[" + levelMetadataElement.getId() + "[" + index + "]=" + getValue() + "]";
  }
}
