/*
 * Finds a file's format from its content with DROID, and from its extension when no byte signature
 * matches. Each public getter runs one identification and returns one field of the first result,
 * or null when nothing matched. The identifier is built once, on first use, from the bundled
 * signature XML and is then shared by all later calls. identify is synchronized, so that one-time
 * build and every match run one at a time.
 */
package ch.bridalin.docutools.file;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;

import uk.gov.nationalarchives.droid.core.BinarySignatureIdentifier;
import uk.gov.nationalarchives.droid.core.SignatureParseException;
import uk.gov.nationalarchives.droid.core.interfaces.IdentificationResult;
import uk.gov.nationalarchives.droid.core.interfaces.RequestIdentifier;
import uk.gov.nationalarchives.droid.core.interfaces.resource.FileSystemIdentificationRequest;
import uk.gov.nationalarchives.droid.core.interfaces.resource.RequestMetaData;

/**
 * Identifies the format of a file with DROID: by its bytes first, by its extension when no
 * signature matches. The signature file DROID_SignatureFile.xml ships beside this class.
 */
public class MetadataProviderDROID {

  /**
   * Stays null until the first successful build in getIdentifier, and is reused for every later
   * call.
   */
  private static BinarySignatureIdentifier identifier;

  /**
   * @return the MIME type of the file, or null when its format is unknown
   */
  public static String getMimeType(String path) throws IOException {
    IdentificationResult result = identify(path);
    // No match gives null rather than an exception, but a missing or unreadable file still throws
    // IOException from identify.
    return result == null ? null : result.getMimeType();
  }

  /**
   * @return the format id (PRONOM PUID) of the file, or null when its format is unknown
   */
  public static String getFormatKey(String path) throws IOException {
    IdentificationResult result = identify(path);
    return result == null ? null : result.getPuid();
  }

  /**
   * @return the format name of the file, or null when its format is unknown
   */
  public static String getFormatName(String path) throws IOException {
    IdentificationResult result = identify(path);
    return result == null ? null : result.getName();
  }

  /**
   * @return the first match, or null when neither a signature nor an extension matches
   */
  private static synchronized IdentificationResult identify(String pathString) throws IOException {
    Path path = Paths.get(pathString);
    // Files.size throws for a path that does not exist, so a missing file fails here before any
    // request is opened.
    FileSystemIdentificationRequest request = new FileSystemIdentificationRequest(
        new RequestMetaData(Files.size(path), 0L, path.getFileName().toString()), new RequestIdentifier(path.toUri()));
    try {
      // The request has to be open before matching reads its bytes, and the finally block closes
      // it even when matching throws.
      request.open(path);
      List<IdentificationResult> results = getIdentifier().matchBinarySignatures(request).getResults();
      // Extensions are only tried when no signature matched, so a recognized byte signature always
      // takes precedence over the file name.
      if (results.isEmpty()) {
        results = getIdentifier().matchExtensions(request, false).getResults();
      }
      // When DROID returns several matches, only the first one in its order is used.
      return results.isEmpty() ? null : results.get(0);
    }
    finally {
      request.close();
    }
  }

  /**
   * DROID reads its signature file from a path, so the shipped one is copied to a temporary file.
   */
  private static BinarySignatureIdentifier getIdentifier() throws IOException {
    // This check takes no lock of its own; it relies on identify, its only caller, being
    // synchronized.
    if (identifier == null) {
      Path signatureFile = Files.createTempFile("DROID_SignatureFile", ".xml");
      signatureFile.toFile().deleteOnExit();
      try (InputStream in = MetadataProviderDROID.class.getResourceAsStream("DROID_SignatureFile.xml")) {
        Files.copy(in, signatureFile, StandardCopyOption.REPLACE_EXISTING);
      }
      BinarySignatureIdentifier newIdentifier = new BinarySignatureIdentifier();
      newIdentifier.setSignatureFile(signatureFile.toString());
      try {
        newIdentifier.init();
      }
      catch (SignatureParseException ex) {
        throw new IOException("Bad DROID signature file", ex);
      }
      // The field is set only after init succeeds, so a bad signature file leaves it null and the
      // next call builds the identifier again from scratch.
      identifier = newIdentifier;
    }
    return identifier;
  }
}
