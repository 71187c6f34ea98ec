/*
 * Loads a submission agreement from XML and decides whether a data submission session accepts a
 * file. It looks up the file's format key through DROID and checks it against the session's set of
 * allowed keys. forId finds and parses the XML, the constructor turns each session element into a
 * set, and allowsFile is called for every file by the node classes.
 */
package ch.bridalin.docudarc.sa;

import ch.bridalin.docutools.file.MetadataProviderDROID;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * A submission agreement: its data submission sessions, each allowing a set of file formats by
 * their PUID. An agreement is the file "id.xml" in the folder that the system property
 * docudarc.submissionAgreements names; without the property, the agreements shipped beside this
 * class are used.
 */
public class SubmissionAgreement {

  public static final String FolderProperty = "docudarc.submissionAgreements";

  private final String id;
  /**
   * Maps each session id to its allowed format keys; for a repeated session id only the last
   * session is kept, because put replaces the earlier value.
   */
  private final Map<String, Set<String>> formatsBySession = new HashMap<String, Set<String>>();


  private SubmissionAgreement(Element root) {
    id = root.attributeValue("id");
    for (Element session : root.elements("dataSubmissionSession")) {
      // formats is split on runs of whitespace, so the value "A B" gives the set {A, B}.
      formatsBySession.put(session.attributeValue("id"), new HashSet<String>(Arrays.asList(session.attributeValue("formats", "").split("\\s+"))));
    }
  }


  /**
   * @throws FileNotFoundException when there is no agreement with this id
   */
  public static SubmissionAgreement forId(String saId) throws IOException {
    // With the property set, only that folder is searched and never the classpath; without it, the
    // resource name is resolved relative to this class's package.
    String folder = System.getProperty(FolderProperty);
    File file = folder == null ? null : new File(folder, saId + ".xml");
    InputStream in = file == null ? SubmissionAgreement.class.getResourceAsStream(saId + ".xml")
        : file.exists() ? new FileInputStream(file) : null;
    if (in == null) {
      throw new FileNotFoundException("Submission Agreement not found: '" + saId + "'");
    }
    // try (in) closes the stream whether parsing succeeds or fails.
    try (in) {
      return new SubmissionAgreement(new SAXReader().read(in).getRootElement());
    }
    catch (DocumentException ex) {
      throw new IOException("Bad Submission Agreement '" + saId + "'", ex);
    }
  }


  public String getId() {
    return id;
  }


  /**
   * @return true if the session allows the file's format; an unknown session allows nothing
   */
  public boolean allowsFile(String dssId, String filePath) {
    Set<String> formats = formatsBySession.get(dssId);
    if (formats == null) {
      return false;
    }
    try {
      // A format key outside the set, or a DROID failure (which is remembered), refuses the file.
      return formats.contains(MetadataProviderDROID.getFormatKey(filePath));
    }
    catch (IOException ex) {
      ch.bridalin.docutools.exception.Exception.remember(ex);
      return false;
    }
  }


  @Override
  public String toString() {
    return "[SubmissionAgreement:" + id + " sessions=" + formatsBySession.keySet() + "]";
  }
}
