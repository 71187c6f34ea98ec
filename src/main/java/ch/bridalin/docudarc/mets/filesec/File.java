package ch.bridalin.docudarc.mets.filesec;

import ch.bridalin.docudarc.common.DocumentAbstract;
import ch.bridalin.docudarc.common.NodeAbstract;
import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.structmap.NodeFolder;
import ch.bridalin.docutools.file.MetadataProviderDROID;
import ch.bridalin.docutools.id.UniqueID;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;

/** 
 * A single file in the FileSection
 */
public class File extends NodeAbstract {
  /**
   * Hrefs set through setHrefAddPrefix start with this, and getAbsoluteFilePath strips exactly
   * this many characters before resolving the path.
   */
  protected final static String HrefPrefix = "file:///";
  protected final static String LocType = "URL";
  protected final static String Xmlns_xlink = "http://www.w3.org/1999/xlink";
  
  protected String mimeType;
  /**
   * New files use the URL default; parsed files take LOCTYPE from their FLocat.
   */
  protected String locType = LocType;
  protected String href;

  
  /** Constructor Create a new empty File */
  protected File() {
    super();
  }
  
  
  /** Constructor Create a new File */
  public File(DocumentAbstract document, String newRelativeFilePath) {
    this.document = document;
    // The document's file section must exist before a File is created, since its element is needed
    // on the next line.
    parent = ((Document)this.document).getFileSection();
    // New entries always go into the first fileGrp; FileSection records having more than one group
    // as an error.
    this.element = ((Element)parent.getElement().selectSingleNode("./METS:fileGrp")).addElement("METS:file");
    this.element.addElement("METS:FLocat").addAttribute("LOCTYPE", locType);
    setId(UniqueID.getXML());
    ((FileSection)parent).add(this);
    // The href must be set before the MIME lookup, because getAbsoluteFilePath reads it.
    setHrefAddPrefix(newRelativeFilePath);
    try {
      setMimeType(MetadataProviderDROID.getMimeType(getAbsoluteFilePath()));
      }
    catch (Exception ex) {
      ch.bridalin.docutools.exception.Exception.remember(ex);
      // On a failed lookup an empty MIMETYPE is still written, so the attribute is always present.
      setMimeType("");
    }
    this.document.setIsModified();
  }
  
  
  private File(FileSection parent, Element fileElement) {
    this.document = parent.getDocument();
    this.parent = parent;
    element = fileElement;
    id = fileElement.attributeValue("ID"); // required by METS
    mimeType = fileElement.attributeValue("MIMETYPE");
    Element fileLocationSubNode = (Element)fileElement.selectSingleNode("./METS:FLocat");
    locType = fileLocationSubNode.attributeValue("LOCTYPE");
    href = fileLocationSubNode.attributeValue("href");
  }


  protected static List<File> parse(FileSection parent) {
    List<File> fileList = new ArrayList<File>();
    for (Object o : parent.getElement().selectNodes("./METS:fileGrp/METS:file")) {
      fileList.add(new File(parent, (Element) o));
    }
    return fileList;      
  }


  public String getMimeType() {
    return mimeType;
  }

  
  public String getLocType() {
    return locType;
  }

  
  public String getHref() {
    return href;
  }

  
  /** Get the absolute file path of the file
   */
  public String getAbsoluteFilePath() {
    String relativePath = href.substring(HrefPrefix.length());
    Path normalizedRelativePath = Paths.get(relativePath).normalize();
    if (normalizedRelativePath.startsWith("..")) {
      throw new IllegalArgumentException("File path points outside of the SIP folder: '" + href + "'");
    }
    // The normalized form is only used for the check; the returned path joins the SIP folder and
    // the unnormalized relative path with "/".
    return ((Document)document).getSipFolder() + "/" + relativePath;
  }

  
public java.io.File getFile() {
   return new java.io.File(getAbsoluteFilePath());
 }


  /**
   * Removes the entry from the section's map, detaches the element and marks the document
   * modified.
   */
  public void delete() {
    ((FileSection)parent).delete(this);
    element.detach();
    document.setIsModified();
  }


  public void rename(String newName) {
    // newName replaces the whole href after the prefix, so it must be a relative path, not just a
    // file name.
    setHrefAddPrefix(newName);
  }

 
  public void moveTo(NodeFolder toFolder){
    setHrefAddPrefix(toFolder.getPathString() + href.substring(href.lastIndexOf("/")));
  }


  public void replaceInFilePath(String old, String replace) {
    // Plain text replacement over the whole href, prefix included, and the MIME type is not
    // checked again.
    setHref(href.replace(old, replace));
  }


  public void replaceFile(String fileName) {
    setHref(href.substring(0, href.lastIndexOf("/") + 1) + fileName);
    try {
      setMimeType(MetadataProviderDROID.getMimeType(getAbsoluteFilePath()));
    }
    catch (Exception e) {
      ch.bridalin.docutools.exception.Exception.remember(e);
      setMimeType("");
    }
  }

  
  @Override
  public String toString() {
    return new StringBuilder("[FileSectionFile:id=").append(id + "(").append(mimeType + ")href=").append(href + "]").toString();
  }


  protected void setMimeType(String mimeType) {
    this.mimeType = mimeType;
    // Overwrites any earlier MIMETYPE attribute, keeping the field and the element in step.
    this.element.addAttribute("MIMETYPE", this.mimeType);
    document.setIsModified();
  }


  protected void setHref(String href) {
    this.href = href;
    ((Element)this.element.selectSingleNode("./METS:FLocat")).addAttribute(new QName("href", new Namespace("xlink", Xmlns_xlink)), this.href);
    document.setIsModified();
  }
  
  
  public void setHrefAddPrefix(String href) {
    setHref(HrefPrefix + href);
  }
  
}
