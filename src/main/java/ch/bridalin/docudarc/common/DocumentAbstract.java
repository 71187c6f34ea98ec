/*
 * Adds three flags to a dom4j document: whether anything changed since it was loaded or saved, and
 * whether any of its files proved unreadable or unwritable. Anyone may raise the flags, but only
 * subclasses can clear the modified flag, and nothing here clears the other two.
 */
package ch.bridalin.docudarc.common;

import org.dom4j.tree.DefaultDocument;

/**
 * A dom4j document that knows whether it was modified and whether all of its files can be read
 * and written.
 */
public abstract class DocumentAbstract extends DefaultDocument {

  public enum Type { METS }

  private boolean isModified = false;
  private boolean isAtLeastOneFileNotReadable = false;
  private boolean isAtLeastOneFileNotWritable = false;

  public abstract Type getDocumentType();

  public boolean isModified() {
    return isModified;
  }

  public void setIsModified() {
    isModified = true;
  }

  protected void setIsNotModified() {
    isModified = false;
  }

  public boolean isAtLeastOneFileNotReadable() {
    return isAtLeastOneFileNotReadable;
  }

  public void setIsAtLeastOneFileNotReadable() {
    isAtLeastOneFileNotReadable = true;
  }

  public boolean isAtLeastOneFileNotWritable() {
    return isAtLeastOneFileNotWritable;
  }

  public void setIsAtLeastOneFileNotWritable() {
    isAtLeastOneFileNotWritable = true;
  }
}
