/*
 * Owns a SIP's mets.xml as a dom4j tree, together with the wrappers over its sections.
 * createFromFileOrFolder builds a new tree and structure map from a source on disk, open rebuilds
 * every wrapper from an existing file, and save writes the tree back. Both factories must set the
 * root element before parsing sections, since the section wrappers find or add their elements
 * under it. The modified flag is cleared after open and after a successful save.
 */
package ch.bridalin.docudarc.mets;

import ch.bridalin.docudarc.common.DocumentAbstract;
import ch.bridalin.docudarc.exceptions.FileAlreadyExistsException;
import ch.bridalin.docudarc.exceptions.FileOperationNotAllowedException;
import ch.bridalin.docudarc.mets.amdsec.AMDSection;
import ch.bridalin.docudarc.mets.dmdsec.DMDSectionAbstract;
import ch.bridalin.docudarc.mets.filesec.FileSection;
import ch.bridalin.docudarc.mets.structmap.StructureMap;
import ch.bridalin.docudarc.sa.SubmissionAgreement;
import ch.bridalin.docutools.file.exception.FileUtilExceptionListException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.time.OffsetDateTime;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

/**
 * A SIP: a folder of files and the METS file (mets.xml) in it that describes them.
 */
public class Document extends DocumentAbstract {

  public static final String MetsFileName = "mets.xml";
  private static final String METSNamespacePrefix = "METS";
  private static final String METSNamespaceURI = "http://www.loc.gov/METS/";
  private static final String SAIdType = "SUBMISSIONAGREEMENT";
  private static final String DSSIdType = "DATASUBMISSIONSESSION";

  /**
   * Always absolute; a relative path is resolved against the working directory.
   */
  private final String sipFolder;
  private String originalSipFolder;
  /**
   * True for created documents; for opened ones it is the opposite of readOnly.
   */
  private final boolean areFileOperationsAllowed;
  private String saId;
  private String dssId;
  private SubmissionAgreement submissionAgreement;

  private AMDSection amdSection;
  /**
   * Keyed by section id, so adding a second section with the same id replaces the first.
   */
  private Map<String, DMDSectionAbstract> dmdSections = new HashMap<String, DMDSectionAbstract>();
  private FileSection fileSection;
  private StructureMap structureMap;


  private Document(String sipFolder, boolean areFileOperationsAllowed) {
    this.sipFolder = new File(sipFolder).getAbsolutePath();
    this.areFileOperationsAllowed = areFileOperationsAllowed;
  }


  /**
   * Creates a new SIP: the source file or folder is copied into the SIP folder under its own
   * name, and every file and folder gets its METS entries.
   *
   * @param saId the submission agreement id, or null
   * @param dssId the data submission session id, or null
   */
  public static Document createFromFileOrFolder(String sourcePath, String sipFolder, String saId, String dssId)
      throws IOException, FileAlreadyExistsException, FileOperationNotAllowedException, FileUtilExceptionListException {
    Document document = new Document(sipFolder, true);
    File source = new File(sourcePath).getAbsoluteFile();
    // For a source folder named letters inside a folder named in, this is the absolute path of in.
    document.originalSipFolder = source.getParent();
    new File(document.sipFolder).mkdirs();

    Element root = DocumentHelper.createElement(QName.get("mets", METSNamespacePrefix, METSNamespaceURI));
    document.setRootElement(root);
    // The header is the root's first child, since METS puts metsHdr before the other sections;
    // CREATEDATE is the current time in ISO-8601 with its offset.
    Element header = root.addElement("METS:metsHdr").addAttribute("CREATEDATE", OffsetDateTime.now().toString());
    if (saId != null) {
      header.addElement("METS:altRecordID").addAttribute("TYPE", SAIdType).setText(saId);
    }
    if (dssId != null) {
      header.addElement("METS:altRecordID").addAttribute("TYPE", DSSIdType).setText(dssId);
    }
    // Called with the same ids that were written to the header, so the fields match what open
    // later reads back.
    document.setSubmissionAgreement(saId, dssId);
    // The AMD section must exist before the structure map is created, since a DigiprovWithPremis
    // for a new node reaches it through getAMDSection.
    document.amdSection = AMDSection.parse(document);
    document.fileSection = FileSection.parse(document);
    document.structureMap = StructureMap.create(document, source);
    return document;
  }


  /**
   * Opens an existing METS file. File operations are not allowed on a document opened read-only.
   */
  public static Document open(String metsFilePath, boolean readOnly) throws DocumentException, IOException {
    File metsFile = new File(metsFilePath).getAbsoluteFile();
    Document document = new Document(metsFile.getParent(), !readOnly);
    SAXReader reader = new SAXReader();
    // Whitespace-only text between elements is dropped and split text is merged, so the tree holds
    // only meaningful text and the indenting writer in save decides the layout.
    reader.setStripWhitespaceText(true);
    reader.setMergeAdjacentText(true);
    Element root = reader.read(metsFile).getRootElement();
    // dom4j refuses an element that still belongs to another document, so the root is detached
    // from the parsed one first.
    root.detach();
    document.setRootElement(root);

    // Without a submission agreement id no agreement is loaded, even if a session id is present.
    document.setSubmissionAgreement(document.headerValue(SAIdType), document.headerValue(DSSIdType));
    document.amdSection = AMDSection.parse(document);
    document.dmdSections = DMDSectionAbstract.parse(document);
    document.fileSection = FileSection.parse(document);
    document.structureMap = StructureMap.parse(document);
    // Parsing may add missing elements, such as an absent amdSec, but a freshly opened document
    // counts as unmodified.
    document.setIsNotModified();
    return document;
  }


  /** Writes mets.xml into the SIP folder */
  public void save() throws IOException {
    // The file is always named mets.xml in the SIP folder, and any existing one is overwritten.
    try (OutputStream out = new FileOutputStream(new File(sipFolder, MetsFileName))) {
      XMLWriter writer = new XMLWriter(out, new OutputFormat("  ", true, "UTF-8"));
      writer.write(this);
      writer.flush();
    }
    // Reached only when the write succeeded, so a failed save leaves the modified flag as it was.
    setIsNotModified();
  }


  @Override
  public Type getDocumentType() {
    return Type.METS;
  }

  public AMDSection getAMDSection() {
    return amdSection;
  }

  public FileSection getFileSection() {
    return fileSection;
  }

  public StructureMap getStructureMap() {
    return structureMap;
  }

  public void addDMDSection(DMDSectionAbstract dmdSection) {
    dmdSections.put(dmdSection.getId(), dmdSection);
  }

  public void deleteDMDSection(DMDSectionAbstract dmdSection) {
    // Only the registry entry is removed; no element is touched here.
    dmdSections.remove(dmdSection.getId());
  }

  public DMDSectionAbstract getDMDSection(String id) {
    return dmdSections.get(id);
  }

  /** @return the absolute path of the folder that holds mets.xml */
  public String getSipFolder() {
    return sipFolder;
  }

  /** @return the folder from which the SIP's root was copied; null for a document that was opened */
  public String getOriginalSipFolder() {
    return originalSipFolder;
  }

  public boolean areFileOperationsAllowed() {
    return areFileOperationsAllowed;
  }

  /** @return the submission agreement of the SIP, null without an agreement id */
  public SubmissionAgreement getSubmissionAgreement() {
    return submissionAgreement;
  }

  public String getSAId() {
    return saId;
  }

  public String getDSSId() {
    return dssId;
  }


  @Override
  public String toString() {
    return "[Document:" + sipFolder + "/" + MetsFileName + "]";
  }


  private void setSubmissionAgreement(String saId, String dssId) throws IOException {
    this.saId = saId;
    this.dssId = dssId;
    // SubmissionAgreement.forId may throw IOException, which both factories pass to their callers.
    submissionAgreement = saId == null ? null : SubmissionAgreement.forId(saId);
  }


  private String headerValue(String type) {
    // Evaluated from the document node, so the path starts at the mets root; the first matching
    // altRecordID wins, and null means there is none.
    Node node = selectSingleNode("./METS:mets/METS:metsHdr/METS:altRecordID[@TYPE='" + type + "']");
    return node == null ? null : node.getText();
  }
}
