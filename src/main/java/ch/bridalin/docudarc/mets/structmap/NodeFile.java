/*
 * Represents one file of the SIP as a leaf of the Structure Map tree, tied to its File Section
 * entry through the fptr FILEID of its METS div. Reading constructors look the entry up from the
 * existing div. Creating constructors take an entry for a file already on disk, add the div, then
 * hash the file and store the hex digest on the entry. Rename, move and delete act on the tree
 * first, then on the disk, then on the entry. Tree queries answer for the file alone, so
 * NodeFolder's recursions end here.
 */
package ch.bridalin.docudarc.mets.structmap;

import ch.bridalin.docudarc.exceptions.FileAlreadyExistsException;
import ch.bridalin.docudarc.exceptions.FileOperationNotAllowedException;
import ch.bridalin.docudarc.sa.SubmissionAgreement;
import ch.bridalin.docutools.file.FileUtil;
import ch.bridalin.docutools.file.MetadataProviderDROID;
import ch.bridalin.docutools.file.exception.FileUtilExceptionListException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

import org.dom4j.Element;

/**
 * A file of the SIP: a METS div of TYPE "file" ("rootfile" for the root) whose fptr links to its
 * entry in the File Section. The entry keeps the file's checksum.
 */
public class NodeFile extends NodeAbstract
{
    /**
     * Serves both as the MessageDigest algorithm name and as the CHECKSUMTYPE value, so the type
     * that create stores names the algorithm that made the stored checksum.
     */
    protected static final String ChecksumType = "SHA-256";
    
    /**
     * Set once, by parseFileSecFile or create; every checksum, MIME type, file id and File Section
     * change goes through it.
     */
    protected ch.bridalin.docudarc.mets.filesec.File fileSecFile;
    
    /**
     * Reads a root file from the Structure Map.
     */
    protected NodeFile(StructureMap parent, Element element)
    {   super(parent.getDocument(), element);
        this.parseFileSecFile();
    }
    
    protected NodeFile(NodeFolder parent, Element element)
    {   super(parent.getDocument(), element);
        this.parent = parent;
        this.parseFileSecFile();
    }
    
    /**
     * Creates the root node of a file that is already in the SIP folder and in the File Section.
     */
    protected NodeFile(StructureMap parent, ch.bridalin.docudarc.mets.filesec.File fileSecFile) throws IOException
    {   super(parent, fileSecFile.getFile().getName());
        // TYPE rootfile marks the top div of the tree; a nested file gets TYPE file.
        this.create(parent.getElement(), "rootfile", fileSecFile);
    }
    
    /**
     * Creates the node of a file that is already in the parent folder on disk and in the File Section.
     */
    protected NodeFile(NodeFolder parent, ch.bridalin.docudarc.mets.filesec.File fileSecFile) throws IOException
    {   super(parent, fileSecFile.getFile().getName());
        this.create(parent.getElement(), "file", fileSecFile);
    }
    
    private void create(Element parentElement, String type, ch.bridalin.docudarc.mets.filesec.File fileSecFile) throws IOException
    {   this.fileSecFile = fileSecFile;
        // The fptr gets the entry's id, which parseFileSecFile later reads back as FILEID.
        NodeFolder.createElement(this, parentElement, type, fileSecFile.getId());
        // The file must already be at getFile()'s location, because the checksum is hashed from
        // disk here; an unreadable file throws IOException after the div has been added.
        fileSecFile.getElement().addAttribute("CHECKSUM", this.computeChecksum()).addAttribute("CHECKSUMTYPE", ChecksumType);
        this.initializeFileAccessRights();
    }
    
    private void parseFileSecFile()
    {   String fileId = this.element.valueOf("./METS:fptr/@FILEID");
        this.fileSecFile = this.getDocument().getFileSection().getFile(fileId);
        this.initializeFileAccessRights();
    }
    
    /**
     * @return  the entry of this file in the File Section
     */
    public ch.bridalin.docudarc.mets.filesec.File getFileSecFile()
    {   return this.fileSecFile;
    }
    
    
    // -------------------------------------------------------------------------------------------------------------------
    /**
     * Renames the file on disk and in the File Section too.
     */
    @Override
    public void rename(String label) throws FileAlreadyExistsException, IOException, FileOperationNotAllowedException
    {   File oldFile = this.getFile();
        super.rename(label);
        Files.move(oldFile.toPath(), this.getFile().toPath());
        this.fileSecFile.rename(this.getPathString());
    }
    
    /**
     * Moves the file on disk and in the File Section too.
     */
    @Override
    public void moveTo(NodeFolder toFolder) throws FileAlreadyExistsException, IOException, FileOperationNotAllowedException
    {   File oldFile = this.getFile();
        super.moveTo(toFolder);
        Files.move(oldFile.toPath(), this.getFile().toPath());
        this.fileSecFile.moveTo(toFolder);
    }
    
    /**
     * Deletes the file from the disk, the Structure Map, the File Section and the DMD sections.
     */
    @Override
    public void delete() throws IOException, FileOperationNotAllowedException, FileUtilExceptionListException
    {   File file = this.getFile();
        super.delete();
        this.fileSecFile.delete();
        FileUtil.delete(file);
    }
    
    
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    public Long getSize()
    {   return this.getFile().length();
    }
    
    /**
     * A file has no descendants, which ends the count in NodeFolder.getDescendantCount.
     */
    @Override
    public int getDescendantCount()
    {   return 0;
    }
    
    /**
     * A one-element list, so a folder's traversal can add a file like any subtree.
     */
    @Override
    public List<NodeAbstract> getWithDescendants()
    {   List<NodeAbstract> nodes = new ArrayList<NodeAbstract>();
        nodes.add(this);
        return nodes;
    }
    
    @Override
    public List<NodeAbstract> getWithDescendantsDepthFirst()
    {   return this.getWithDescendants();
    }
    
    /**
     * 0, so a folder holding only files has depth 1.
     */
    @Override
    public int getTreeDepth()
    {   return 0;
    }
    
    /**
     * @return  the checksum computed when the file entered the SIP
     */
    @Override
    public String getChecksum()
    {   return this.fileSecFile.getElement().attributeValue("CHECKSUM");
    }
    
    @Override
    public String getMimeType()
    {   return this.fileSecFile.getMimeType();
    }
    
    /**
     * @return  the format id (PUID), or null when the format is unknown
     */
    @Override
    public String getFormatKey()
    {   try
        {   return MetadataProviderDROID.getFormatKey(this.getAbsolutePathString());
        }
        catch (IOException ex)
        {   ch.bridalin.docutools.exception.Exception.remember(ex);
            // A failed DROID lookup is remembered and read as an unknown format.
            return null;
        }
    }
    
    /**
     * Each call asks DROID about the file on disk again; a failure is remembered and gives null.
     */
    @Override
    public String getFormatName()
    {   try
        {   return MetadataProviderDROID.getFormatName(this.getAbsolutePathString());
        }
        catch (IOException ex)
        {   ch.bridalin.docutools.exception.Exception.remember(ex);
            return null;
        }
    }
    
    @Override
    public boolean isFile()         { return true; }
    @Override
    public boolean isFolder()       { return false; }
    
    /**
     * @return  true if the checksum computed now from the disk is the one kept in the METS file
     */
    @Override
    public boolean checkFixity()
    {   try
        {   return this.computeChecksum().equals(this.getChecksum());
        }
        catch (IOException ex)
        {   return false;
        }
    }
    
    /**
     * Streams the whole file through the digest into a null output, so memory use does not grow
     * with file size. The 32-byte SHA-256 digest becomes 64 lowercase hex characters, the form
     * stored in CHECKSUM and compared by checkFixity. A missing algorithm is rethrown as
     * IOException, so checkFixity then reports false as well.
     */
    private String computeChecksum() throws IOException
    {   try (DigestInputStream in = new DigestInputStream(Files.newInputStream(this.getFile().toPath()), MessageDigest.getInstance(ChecksumType)))
        {   in.transferTo(OutputStream.nullOutputStream());
            return HexFormat.of().formatHex(in.getMessageDigest().digest());
        }
        catch (NoSuchAlgorithmException ex)
        {   throw new IOException(ex);
        }
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    // SUBMISSION AGREEMENT RELATED STUFF...
    
    /**
     * Without an agreement every file is allowed.
     */
    @Override
    public boolean checkAgainstSubmissionAgreement(SubmissionAgreement sa, String dssId)
    {   return sa == null || sa.allowsFile(dssId, this.getAbsolutePathString());
    }
    
    /**
     * Holds this file when it is refused and is empty otherwise, so folders can simply concatenate
     * the results.
     */
    @Override
    public List<NodeFile> filesNotAllowedBySubmissionAgreement(SubmissionAgreement sa, String dssId)
    {   List<NodeFile> files = new ArrayList<NodeFile>();
        if (!this.checkAgainstSubmissionAgreement(sa, dssId)) files.add(this);
        return files;
    }
    
    @Override
    public boolean isAllowedBySA()
    {   return this.checkAgainstSubmissionAgreement();
    }
    
    // -------------------------------------------------------------------------------------------------------------------
    
    @Override
    public NodeAbstract searchId(String id)
    {   return id.equals(this.admId) ? this : null;
    }
    
    /**
     * fileId must not be null, because equals is called on it.
     */
    @Override
    public NodeAbstract searchFileId(String fileId)
    {   return fileId.equals(this.fileSecFile.getId()) ? this : null;
    }
    
    /**
     * Exact, case-sensitive label match; the list holds this file or nothing.
     */
    @Override
    public List<NodeAbstract> searchLabel(String label)
    {   List<NodeAbstract> nodes = new ArrayList<NodeAbstract>();
        if (label.equals(this.label)) nodes.add(this);
        return nodes;
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    
    @Override
    public String toString()
    {   return "[NodeFile:"+ this.label +"|"+ this.admId +"|"+ this.getMimeType() +"]";
    }
    
    /**
     * The depth argument is ignored because a file has no children; the indent comes from
     * getDepth, the node's position in the tree.
     */
    @Override
    public String treeString(Integer depth)
    {   return "\n"+ "\t".repeat(this.getDepth()) + this;
    }
    
    /**
     * Files ("1") sort after folders ("0"), then by label.
     */
    @Override
    protected String compareString()
    {   return "1"+ this.label;
    }
}
