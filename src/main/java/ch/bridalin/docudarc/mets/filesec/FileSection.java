/*
 * Holds the METS fileSec and indexes its File objects by ID. parse finds the fileSec under the
 * root or, if there is none, creates one holding a single empty fileGrp. It records an error when
 * two or more groups exist and then loads the files of every group into the map. Files register
 * themselves through add and remove themselves through delete.
 */
package ch.bridalin.docudarc.mets.filesec;

import ch.bridalin.docudarc.common.NodeAbstract;
import ch.bridalin.docudarc.mets.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** 
 * The FileSection in the Document
 */
public class FileSection extends NodeAbstract {
  
  /**
   * HashMap keyed by ID: a duplicate ID keeps only the file that was put last, and iteration order
   * is not document order.
   */
  protected Map<String, File> files = new HashMap<String, File>(); // Key is @ID attr

  
  /** Constructor Create a new empty FileSection */
  protected FileSection() {}
  
  
  /** private Constructor, use parse() to create a FileSection */
  private FileSection(Document document) {
    this.document = document;
    this.element = (Element)this.document.selectSingleNode("./METS:mets/METS:fileSec");
    if (this.element == null) { // no FileSection found: create one
      this.element = DocumentHelper.createElement("METS:fileSec");
      // Index 2 counts all content nodes of the root, text and comments included, not only
      // elements.
      this.document.getRootElement().content().add(2, this.element);
      this.element.addElement("METS:fileGrp");
    }
    // Too many groups are only recorded, and loading continues with files from every group.
    if (this.element.selectNodes("./METS:fileGrp").size() >= 2) {
      ch.bridalin.docutools.exception.Exception.remember("Bad number of file groups in the METS file's File Section. " +
        "Expected: 1, found: " + this.element.selectNodes("./METS:fileGrp").size());
      }
    for (File file : File.parse(this)) {
      files.put(file.getId(), file);
    }
  }
  
  
  public static FileSection parse(Document document) {
    return new FileSection(document);
  }


public List<File> getFiles() {
  // Returns a copy, so callers cannot change the map; the order is unspecified.
  return new ArrayList<File>(files.values());
}


public File getFile(String id) {
  return files.get(id);
}


  public void delete(File file) {
    // Touches only the map; File.delete detaches the element itself.
    files.remove(file.getId());
  }


public void add(File file) {
  files.put(file.getId(), file);
  // Marks the document modified because the set of files has changed.
  document.setIsModified();
}


@Override
public String toString() {
  StringBuilder buf = new StringBuilder("\n[FileSection:(files:" + files.size() + ")");
  for (File file : files.values()) {
    buf.append("\n\t" + file.toString());
  }
  buf.append("\n]");
  return buf.toString();
}

}
