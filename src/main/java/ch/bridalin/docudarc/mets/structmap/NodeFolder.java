/*
 * Represents a folder of the SIP as an inner node of the Structure Map tree. Its children are kept
 * both as child divs in METS and as children of the tree table node. Reading constructors rebuild
 * the subtree from the child divs. insertFileOrFolder copies outside files in: it creates folders
 * on disk and lets NodeFile hash and register each copied file. Renames and moves shift the folder
 * on disk and rewrite the hrefs of every file below. Delete clears the descendants' METS sections
 * before removing the folder from disk. Sizes, counts, depth, fixity, searches and agreement
 * checks recurse over the children.
 */
package ch.bridalin.docudarc.mets.structmap;

import ch.bridalin.docudarc.exceptions.FileAlreadyExistsException;
import ch.bridalin.docudarc.exceptions.FileOperationNotAllowedException;
import ch.bridalin.docudarc.mets.amdsec.DigiprovWithPremis;
import ch.bridalin.docudarc.sa.SubmissionAgreement;
import ch.bridalin.docutools.file.FileFilter;
import ch.bridalin.docutools.file.FileUtil;
import ch.bridalin.docutools.file.exception.FileUtilExceptionListException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Element;
import org.jdesktop.swingx.treetable.MutableTreeTableNode;

/**
 * A folder of the SIP: a METS div of TYPE "folder" ("rootfolder" for the root) whose child divs
 * are the files and folders in it.
 */
public class NodeFolder extends NodeAbstract
{
    /**
     * Reads a root folder and everything below it from the Structure Map.
     */
    protected NodeFolder(StructureMap parent, Element element)
    {   super(parent.getDocument(), element);
        this.parseChildren();
    }
    
    protected NodeFolder(NodeFolder parent, Element element)
    {   super(parent.getDocument(), element);
        this.parent = parent;
        this.parseChildren();
    }
    
    /**
     * Creates a new root folder, also on disk.
     */
    protected NodeFolder(StructureMap parent, String label)
    {   super(parent, label);
        // mkdirs also creates any missing parent folders and does nothing when the folder already
        // exists.
        createElement(this, parent.getElement(), "rootfolder", null);
        this.getFile().mkdirs();
        this.initializeFileAccessRights();
    }
    
    /**
     * Creates a new folder in the parent folder, also on disk.
     */
    protected NodeFolder(NodeFolder parent, String label)
    {   super(parent, label);
        createElement(this, parent.getElement(), "folder", null);
        this.getFile().mkdirs();
        this.initializeFileAccessRights();
    }
    
    /**
     * Makes the div of a new node in the parent element: TYPE, LABEL, ADMID, the fptr of a file
     * (fileId is null for a folder), then the node's digiprov and its EAD dmdSec.
     */
    static void createElement(NodeAbstract node, Element parentElement, String type, String fileId)
    {   node.type    = type;
        // The div is appended after the parent's existing children, with LABEL and ADMID copied
        // from the node's fields, so these must be set before this call.
        node.element = parentElement.addElement("METS:div").addAttribute("TYPE", type).addAttribute("LABEL", node.label).addAttribute("ADMID", node.admId);
        // Only files get an fptr, which links the div to the File Section entry by its id.
        if (fileId != null) node.element.addElement("METS:fptr").addAttribute("FILEID", fileId);
        new DigiprovWithPremis(node);  // the constructor adds the new digiprov to the AMD section
        node.createDMDSectionWithEADIfNecessary();
    }
    
    /**
     * Only child divs of TYPE folder or file become nodes, in document order. NodeAbstract.parse
     * builds each one with this folder as parent, so the subtree is rebuilt recursively.
     */
    private void parseChildren()
    {   this.initializeFileAccessRights();
        for (Object o : this.element.selectNodes("./METS:div[@TYPE='folder' or @TYPE='file']"))
        {   this.add(NodeAbstract.parse(this, (Element) o));
        }
    }
    
    
    // -------------------------------------------------------------------------------------------------------------------
    /**
     * Copies a file, or a folder with all that it holds, into this folder and makes its nodes.
     * Hidden files are left out, and so are files that the submission agreement refuses (the
     * reason is remembered).
     * 
     * @return  the new node, or null when the file was left out
     */
    public NodeAbstract insertFileOrFolder(String path)
        throws FileNotFoundException, IOException, FileAlreadyExistsException, FileOperationNotAllowedException, FileUtilExceptionListException
    {   File file = new File(path);
        // The checks run in this order: a refused operation, a missing source (exception), a
        // hidden source (skipped, giving null), then a name already used by a child (exception).
        this.checkIfFileOperationNotAllowed(file.getName(), "Insert");
        if (!file.exists()) throw new FileNotFoundException("File to be inserted does not exist: '"+ file.getPath() +"'");
        if (file.isHidden()) return null;
        if (this.doesAlreadyContainChildWithThisName(file.getName()))
        {   throw new FileAlreadyExistsException(file.getName(), this.label);
        }
        
        // The folder is made on disk and in METS before its contents are inserted. It stays even
        // when every file in it is hidden or refused, because folders themselves are not checked
        // against the agreement.
        if (file.isDirectory())
        {   NodeFolder folder = new NodeFolder(this, file.getName());
            // Hidden entries are filtered here as well as by the check above; each recursive call
            // handles one level.
            for (File f : file.listFiles(new FileFilter.AllExceptHidden()))
            {   folder.insertFileOrFolder(f.getPath());
            }
            return folder;
        }
        
        // A refused file is never copied: the reason is remembered and null is returned, which the
        // folder loop above drops.
        SubmissionAgreement sa = this.getDocument().getSubmissionAgreement();
        if (sa != null && !sa.allowsFile(this.getDocument().getDSSId(), file.getPath()))
        {   ch.bridalin.docutools.exception.Exception.remember("Submission Agreement '"+ this.getDocument().getSAId() +"' Data Submission Session '"+ this.getDocument().getDSSId() +"' doesn't allow file '"+ file.getPath() +"'");
            return null;
        }
        // For example, a folder with path string docs/letters and a file a.pdf give
        // docs/letters/a.pdf; the file is copied to that path under the SIP folder and recorded
        // with it in the File Section.
        String sipRelativeFilePath = this.getPathString() +"/"+ file.getName();
        // REPLACE_EXISTING overwrites a file of that name already on disk; the duplicate check
        // above looks only at tree children.
        FileUtil.copyToOverwriting(file.getPath(), this.getDocument().getSipFolder() +"/"+ sipRelativeFilePath);
        // The copy must exist before NodeFile is built, because its constructor hashes it.
        return new NodeFile(this, new ch.bridalin.docudarc.mets.filesec.File(this.getDocument(), sipRelativeFilePath));
    }
    
    /**
     * Labels are compared exactly, so names that differ only in case count as different.
     */
    public boolean doesAlreadyContainChildWithThisName(String name)
    {   for (NodeAbstract child : this.getChildNodes())
        {   if (child.getLabel().equals(name)) return true;
        }
        return false;
    }
    
    /**
     * @return  the children, in their order in the tree
     */
    public List<NodeAbstract> getChildNodes()
    {   List<NodeAbstract> nodes = new ArrayList<NodeAbstract>();
        // The cast relies on every child being a NodeAbstract.
        for (MutableTreeTableNode child : this.children) nodes.add((NodeAbstract) child);
        return nodes;
    }
    
    /**
     * Renames the folder on disk too; the hrefs of all files below follow.
     */
    @Override
    public void rename(String label) throws FileAlreadyExistsException, IOException, FileOperationNotAllowedException
    {   String oldPath = this.getPathString();
        // The path string and the location are both read before super.rename changes them, because
        // moveOnDisk needs the old values.
        File   oldFile = this.getFile();
        super.rename(label);
        this.moveOnDisk(oldFile, oldPath);
    }
    
    /**
     * Moves the folder on disk too; the hrefs of all files below follow.
     */
    @Override
    public void moveTo(NodeFolder toFolder) throws FileAlreadyExistsException, IOException, FileOperationNotAllowedException
    {   String oldPath = this.getPathString();
        File   oldFile = this.getFile();
        super.moveTo(toFolder);
        this.moveOnDisk(oldFile, oldPath);
    }
    
    private void moveOnDisk(File oldFile, String oldPath) throws IOException
    {   Files.move(oldFile.toPath(), this.getFile().toPath());
        String oldHrefStart = "file:///"+ oldPath +"/";
        String newHrefStart = "file:///"+ this.getPathString() +"/";
        for (NodeAbstract node : this.getWithDescendants())
        {   if (node.isFile()) ((NodeFile) node).fileSecFile.replaceInFilePath(oldHrefStart, newHrefStart);
        }
    }
    
    /**
     * Deletes the folder and all below it from the disk, the Structure Map, the File Section and
     * the DMD sections.
     */
    @Override
    public void delete() throws IOException, FileOperationNotAllowedException, FileUtilExceptionListException
    {   File file = this.getFile();
        // Descendants are collected before super.delete runs. Index 0 is this folder itself, so
        // only the nodes below it get their EAD and DC sections and File Section entries removed
        // here.
        List<NodeAbstract> descendants = this.getWithDescendants();
        super.delete();
        for (NodeAbstract node : descendants.subList(1, descendants.size()))
        {   if (node.getMyDMDSectionWithEAD() != null)    node.getMyDMDSectionWithEAD().delete();
            if (node.getMyDMDSectionWithOAI_DC() != null) node.getMyDMDSectionWithOAI_DC().delete();
            if (node.isFile())                            ((NodeFile) node).fileSecFile.delete();
        }
        // The disk is cleared last, after all METS changes, and FileUtil.delete removes the
        // contents before the folder.
        FileUtil.delete(file);
    }
    
    
    // -------------------------------------------------------------------------------------------------------------------
    @Override
    public Long getSize()
    {   long size = 0L;
        // Sums the children recursively, so an empty folder has size 0.
        for (NodeAbstract child : this.getChildNodes()) size += child.getSize();
        return size;
    }
    
    @Override
    public int getDescendantCount()
    {   int count = 0;
        // Each child counts itself plus its own descendants: two files and a subfolder holding one
        // file give (1+0)+(1+0)+(1+1) = 4.
        for (NodeAbstract child : this.getChildNodes()) count += 1 + child.getDescendantCount();
        return count;
    }
    
    /**
     * @return  this folder and all below it, level by level (breadth first)
     */
    @Override
    public List<NodeAbstract> getWithDescendants()
    {   List<NodeAbstract> nodes = new ArrayList<NodeAbstract>();
        // First in, first out: for A holding folder B (which holds c) and then file d, the result
        // is A, B, d, c.
        LinkedList<NodeAbstract> queue = new LinkedList<NodeAbstract>();
        queue.add(this);
        while (!queue.isEmpty())
        {   NodeAbstract node = queue.removeFirst();
            nodes.add(node);
            if (node.isFolder()) queue.addAll(((NodeFolder) node).getChildNodes());
        }
        return nodes;
    }
    
    /**
     * @return  this folder, then each child with all below it (depth first, pre-order)
     */
    @Override
    public List<NodeAbstract> getWithDescendantsDepthFirst()
    {   List<NodeAbstract> nodes = new ArrayList<NodeAbstract>();
        nodes.add(this);
        // For the same tree this gives A, B, c, d.
        for (NodeAbstract child : this.getChildNodes()) nodes.addAll(child.getWithDescendantsDepthFirst());
        return nodes;
    }
    
    /**
     * @return  0 for an empty folder, else 1 more than the deepest child's tree depth
     */
    @Override
    public int getTreeDepth()
    {   int depth = 0;
        // A folder holding only files gives 1; a folder holding a folder that holds a file gives
        // 2.
        for (NodeAbstract child : this.getChildNodes()) depth = Math.max(depth, 1 + child.getTreeDepth());
        return depth;
    }
    
    /**
     * A folder has no checksum and no format.
     */
    @Override
    public String getChecksum()     { return null; }
    @Override
    public String getMimeType()     { return null; }
    @Override
    public String getFormatKey()    { return null; }
    @Override
    public String getFormatName()   { return null; }
    
    @Override
    public boolean isFile()         { return false; }
    @Override
    public boolean isFolder()       { return true; }
    
    /**
     * Holds when the fixity of every file below holds.
     */
    @Override
    public boolean checkFixity()
    {   boolean isUnchanged = true;
        // &= evaluates every child, so all files are hashed even after a mismatch; an empty folder
        // passes.
        for (NodeAbstract child : this.getChildNodes()) isUnchanged &= child.checkFixity();
        return isUnchanged;
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    // SUBMISSION AGREEMENT RELATED STUFF...
    
    @Override
    public boolean checkAgainstSubmissionAgreement(SubmissionAgreement sa, String dssId)
    {   return this.filesNotAllowedBySubmissionAgreement(sa, dssId).isEmpty();
    }
    
    /**
     * Collects the refused files of all subtrees in tree order. checkAgainstSubmissionAgreement is
     * true exactly when this list is empty, so an empty folder passes.
     */
    @Override
    public List<NodeFile> filesNotAllowedBySubmissionAgreement(SubmissionAgreement sa, String dssId)
    {   List<NodeFile> files = new ArrayList<NodeFile>();
        for (NodeAbstract child : this.getChildNodes()) files.addAll(child.filesNotAllowedBySubmissionAgreement(sa, dssId));
        return files;
    }
    
    /**
     * A folder is allowed when every file below it is.
     */
    @Override
    public boolean isAllowedBySA()
    {   return this.checkAgainstSubmissionAgreement();
    }
    
    // -------------------------------------------------------------------------------------------------------------------
    
    @Override
    public NodeAbstract searchId(String id)
    {   for (NodeAbstract node : this.getWithDescendants())
        {   if (id.equals(node.getAdmId())) return node;
        }
        // Reached when no node, this folder included, has that ADMID; the breadth-first order
        // means the match nearest the top wins.
        return null;
    }
    
    /**
     * Searches depth first through the children and returns the first file whose File Section id
     * matches; this folder itself is never a match.
     */
    @Override
    public NodeAbstract searchFileId(String fileId)
    {   for (NodeAbstract child : this.getChildNodes())
        {   NodeAbstract node = child.searchFileId(fileId);
            if (node != null) return node;
        }
        return null;
    }
    
    @Override
    public List<NodeAbstract> searchLabel(String label)
    {   List<NodeAbstract> nodes = new ArrayList<NodeAbstract>();
        // Searches breadth first over this folder and all below it, so nodes with the same label
        // in different folders all appear.
        for (NodeAbstract node : this.getWithDescendants())
        {   if (label.equals(node.getLabel())) nodes.add(node);
        }
        return nodes;
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    
    @Override
    public String toString()
    {   return "[NodeFolder:"+ this.label +"|"+ this.admId +"]";
    }
    
    /**
     * Each node is on a line of its own, indented by its depth; depth 0 shows this folder alone.
     */
    @Override
    public String treeString(Integer depth)
    {   StringBuilder buf = new StringBuilder("\n"+ "\t".repeat(this.getDepth()) + this);
        // depth counts the remaining levels: 1 shows this folder and its children, with each child
        // folder shown alone. StructureMap passes Integer.MAX_VALUE to show the whole tree.
        if (depth > 0)
        {   for (NodeAbstract child : this.getChildNodes()) buf.append(child.treeString(depth - 1));
        }
        return buf.toString();
    }
    
    /**
     * Folders ("0") sort before files ("1"), then by label.
     */
    @Override
    protected String compareString()
    {   return "0"+ this.label;
    }
}
