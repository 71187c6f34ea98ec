/*
 * Models one node of a METS structure map as a mutable Swing tree-table node, keeping the
 * in-memory tree and the dom4j element of the METS file in step. Each node caches its LABEL, TYPE
 * and ADMID attributes in fields, and the setters write both the field and the attribute. EAD and
 * Dublin Core metadata are reached through DMDID strings stored in child METS:div elements and
 * resolved against the owning document's DMD sections. PREMIS provenance is reached through ADMID
 * in the AMD section. Most edits are gated by a submit status kept in the EAD component. File
 * operations check the document's permission, update tree and XML together and then record a
 * provenance event.
 */
package ch.bridalin.docudarc.mets.structmap;

import bsh.EvalError;

import ch.bridalin.docudarc.common.DocumentAbstract;
import ch.bridalin.docudarc.dc.OAI_DC;
import ch.bridalin.docudarc.ead.MetadataElementInstance;
import ch.bridalin.docudarc.exceptions.FileAlreadyExistsException;
import ch.bridalin.docudarc.exceptions.FileOperationNotAllowedException;
import ch.bridalin.docudarc.exceptions.MetadataElementCantAddException;
import ch.bridalin.docudarc.exceptions.MetadataElementCantDeleteException;
import ch.bridalin.docudarc.exceptions.MetadataElementValidatorException;
import ch.bridalin.docudarc.mdconfig.LevelMetadataElement;
import ch.bridalin.docudarc.mdconfig.LevelOfDescription;
import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docudarc.mets.amdsec.DigiprovWithPremis;
import ch.bridalin.docudarc.mets.dmdsec.DMDSectionAbstract;
import ch.bridalin.docudarc.mets.dmdsec.DMDSectionWithEAD;
import ch.bridalin.docudarc.mets.dmdsec.DMDSectionWithOAI_DC;
import ch.bridalin.docudarc.premis.Event;
import ch.bridalin.docudarc.sa.SubmissionAgreement;
import ch.bridalin.docutools.file.FileFilter;
import ch.bridalin.docutools.file.FileUtil;
import ch.bridalin.docutools.file.exception.FileUtilExceptionListException;
import ch.bridalin.docutools.id.UniqueID;
import ch.bridalin.docutools.os.OperatingSystem;
import ch.bridalin.docutools.out.Logger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.swing.tree.TreePath;

import org.dom4j.Element;
import org.jdesktop.swingx.treetable.AbstractMutableTreeTableNode;

/**
 * Concrete nodes are folders or files, built either from an existing structMap div or as new
 * nodes. Ordering for sorting comes from the subclass's compareString.
 */
public abstract class NodeAbstract extends AbstractMutableTreeTableNode implements Comparable<NodeAbstract>
{
    /**
     * Owning document; getDocument casts it to the METS Document, so that cast fails for other
     * DocumentAbstract subtypes.
     */
    protected DocumentAbstract document;
    /**
     * The METS structMap div this node mirrors; setters, moves and removals change it directly.
     */
    protected Element          element;
    
    /**
     * Cached copy of the LABEL attribute, also used as the path segment in getPathString.
     */
    protected String           label;
    protected String           type;
    /**
     * Key of this node's digital provenance in the AMD section; null until getMyDigiprov assigns
     * one.
     */
    protected String           admId;

    /**
     * DMDID of the linked OAI_DC section, read from or written to a child div with TYPE metadata
     * and LABEL OAI_DC.
     */
    protected String           dmdIdOAI_DC;
    /**
     * DMDID of the linked EAD section; getSubmitStatus, getLevel and the unit title accessors
     * return null while it is null.
     */
    protected String           dmdIdEAD;

    /**
     * Snapshot of disk state filled by initializeFileAccessRights; the hasPredecessor checks read
     * these flags rather than the disk.
     */
    protected boolean          fileExists;
    protected boolean          canRead;
    protected boolean          canWrite;
    protected boolean          canExecute;
    
    
    /**
     * Submission lifecycle of a node, stored in its EAD component; only Undefined and SubmitFailed
     * allow editing.
     */
    public enum SubmitStatus
    {   Undefined,
        SubmitRequested,
        SubmitRequestPending,
        Submitted,
        SubmitFailed;
        
        /**
         * Null or empty text maps to Undefined; any other text must match a constant name exactly,
         * or Enum.valueOf throws IllegalArgumentException.
         */
        public static SubmitStatus named(String key)
        {   if (key == null || key.isEmpty()) return SubmitStatus.Undefined;
            return SubmitStatus.valueOf(key);
        }
        
        /**
         * Builds a lock id of the form "SubmitRequestPending:" followed by the operating system
         * user name.
         */
        public static String getSubmitRequestPendingLockId()
        {   return SubmitRequestPending +":"+ OperatingSystem.userName();
        }
        
        public boolean isEditingAllowed()
        {   return this == SubmitStatus.Undefined || this == SubmitStatus.SubmitFailed;
        }
        
        /**
         * Transition table: Undefined goes only to SubmitRequested; SubmitRequested may drop back
         * to Undefined or null or advance to SubmitRequestPending; SubmitRequestPending ends in
         * Submitted or SubmitFailed; Submitted is final; SubmitFailed may reset or be requested
         * again. For example, Submitted to SubmitRequested returns false.
         */
        public boolean isNextSubmitStatusAllowed(SubmitStatus nextSubmitStatus)
        {   switch(this)
            {   case Undefined:
                    return (nextSubmitStatus == SubmitStatus.SubmitRequested);                    
                case SubmitRequested:
                    // A null next status is accepted here and under SubmitFailed, so those two
                    // states can be cleared.
                    return (nextSubmitStatus == null || nextSubmitStatus == SubmitStatus.Undefined || nextSubmitStatus == SubmitStatus.SubmitRequestPending);
                case SubmitRequestPending:
                    return (nextSubmitStatus == SubmitStatus.Submitted || nextSubmitStatus == SubmitStatus.SubmitFailed);
                case Submitted:
                    return false;
                case SubmitFailed:
                    return (nextSubmitStatus == null || nextSubmitStatus == SubmitStatus.Undefined || nextSubmitStatus == SubmitStatus.SubmitRequested);
                // Unreachable for the five constants; it only satisfies the compiler's need for a
                // return.
                default:
                    return false;
            }
        }
    }

    
    /**
     * Leaves every field null or false; nothing in this class fills them afterwards.
     */
    protected NodeAbstract() {}
    
    /**
     * Rebuilds a node from an existing METS div: the attributes are read first, then the two
     * metadata links are recovered from child divs.
     */
    protected NodeAbstract(DocumentAbstract document, Element element)
    {   this.document = document;
        this.element  = element;
        // we store all attributes as primitive Strings in the object:
        label = element.attributeValue("LABEL");
        type  = element.attributeValue("TYPE");
        admId = element.attributeValue("ADMID");
        
        // re-create the weak internal METS links which are derived from  <div TYPE="metadata">...s:
        Element e = (Element) element.selectSingleNode("./METS:div[@TYPE='metadata' and @LABEL='OAI_DC']");
        // The div's absence leaves the link null; a div without DMDID also leaves it null.
        if (e != null) this.dmdIdOAI_DC = e.attributeValue("DMDID");
        e = (Element) element.selectSingleNode("./METS:div[@TYPE='metadata' and @LABEL='EAD']");
        if (e != null) this.dmdIdEAD = e.attributeValue("DMDID");
        // Must run after the DMDID lookups, since it only creates a new EAD section when the EAD
        // link does not resolve to one; a node loaded without EAD gets one here and the METS file
        // is marked modified by setDmdIdEAD.
        createDMDSectionWithEADIfNecessary();
    }
    
    /**
     * Creates a new child under an existing folder with a fresh ADMID; the node is added to the
     * parent's tree children and the document is flagged as modified.
     */
    protected NodeAbstract(NodeFolder parent, String label)
    {   this.document  = parent.getDocument();
        this.parent = parent;
        this.label  = label;
        this.admId  = UniqueID.getXML();
        parent.add(this);
        document.setIsModified();
    }
    
    /**
     * Creates a new root node; no parent is set, so isRoot returns true for it.
     */
    protected NodeAbstract(StructureMap parent, String label)
    {   this.document  = parent.getDocument();
        this.label  = label;
        this.admId  = UniqueID.getXML();
        document.setIsModified();
    }
    
    
    // -------------------------------------------------------------------------------------------------------------------
    /**
     * Creates a root node (root folder or root file) from its element in the METS Structure Map.
     */
    protected static NodeAbstract parse(StructureMap parent, Element element)
    {   String type = element.attributeValue("TYPE");
        if (type == null)
        {   throw new NullPointerException("Undefined root node type in the METS file's Structure Map");
        }
        else if (type.equals("rootfolder"))                          return new NodeFolder(parent, element);
        else if (type.equals("rootfile"))                            return new NodeFile(parent, element);
        else
        {   throw new IllegalArgumentException("Bad root node type in the METS file's Structure Map: '"+ type +"'");
        }
    }
    
    /**
     * Same dispatch for nodes below a folder, with "folder" and "file" as the only accepted TYPE
     * values.
     */
    protected static NodeAbstract parse(NodeFolder parent, Element element)
    {   String type = element.attributeValue("TYPE");
        if (type == null)
        {   throw new NullPointerException("Undefined node type in the METS file's Structure Map");
        }
        else if (type.equals("folder"))                              return new NodeFolder(parent, element);
        else if (type.equals("file"))                                return new NodeFile(parent, element);
        else
        {   throw new IllegalArgumentException("Bad node type in the METS file's Structure Map: '"+ type +"'");
        }
    }
    
    /**
     * Creates a root node by copying the given file or folder into the SIP folder.
     * @param structMap
     * @param file this path MAY NOT BE the Document's normalized path (esp. while transforming a file into a SIP)
      */
    protected static NodeAbstract createRootNode(StructureMap structMap, File file)
        throws FileNotFoundException, IOException, FileAlreadyExistsException, FileOperationNotAllowedException, FileUtilExceptionListException
    {   Document document = (Document) structMap.getDocument();
        
        // Refuses before touching the disk when the document forbids file operations.
        if (!document.areFileOperationsAllowed())
        {   throw new FileOperationNotAllowedException(document, file.getPath(), "CreateRootNode");
        }
        
        String sipRelativeFilePath = file.getName();
        String newRootFilePath     = document.getSipFolder() +"/"+ sipRelativeFilePath;
        
        // Existence is checked before the file or folder branch, since both isFile and isDirectory
        // are false for a missing path.
        if (!file.exists()) throw new FileNotFoundException("File to be inserted does not exist: '"+ file.getPath() +"'");
        // Hidden files are skipped by returning null rather than throwing, so callers must accept
        // a null root.
        if (file.isFile())
        {   if (file.isHidden()) return null;
            
            // check the SA for illegal file names:
            {   SubmissionAgreement sa = document.getSubmissionAgreement();
                // With no Submission Agreement every file is accepted; a rejected file is recorded
                // through Exception.remember and null is returned instead of an exception.
                if (sa != null && !sa.allowsFile(document.getDSSId(), file.getPath()))
                {   ch.bridalin.docutools.exception.Exception.remember("Submission Agreement '"+ document.getSAId() +"' Data Submission Session '"+ document.getDSSId() +"' doesn't allow file '"+ file.getPath() +"'");  
                    return null;
                }
            }
            // Overwrites any file of the same name already in the SIP folder, then registers it in
            // the file section under its SIP-relative name.
            FileUtil.copyToOverwriting(file.getPath(), newRootFilePath);
            
            ch.bridalin.docudarc.mets.filesec.File fileSecFile = new ch.bridalin.docudarc.mets.filesec.File(structMap.getDocument(), sipRelativeFilePath);
            return new NodeFile(structMap, fileSecFile);
        }
        else // isDirectory() yes
        {   NodeFolder rootFolder = new NodeFolder(structMap, sipRelativeFilePath);
            for (File f : file.listFiles(new FileFilter.AllExceptHidden()))
            {   rootFolder.insertFileOrFolder(f.getPath());
            }
            return rootFolder;
        }
    }
    
    
    // -------------------------------------------------------------------------------------------------------------------
    /**
     * @return  the Document object in which this object resides
     */
    public Document getDocument()
    {   return (Document) this.document;
    }
    
    /**
     * @return  the dom4j element representing this object (in the METS file)
     */
    public Element getElement()
    {   return this.element;
    }
    
    /**
     * @return  the node's LABEL attribute
     */
    public String getLabel()
    {   return this.label;
    }
    
    /**
     * Returns silently, without error, when the submit status blocks editing; otherwise the field,
     * the LABEL attribute and the modified flag change together.
     */
    public void setLabel(String label)
    {   if (!doesSubmitStatusAllowEditing()) return;
        this.label = label;
        this.element.addAttribute("LABEL", this.label);
        this.document.setIsModified();
    }
    
    /**
     * @return  the node's TYPE attribute
     */
    public String getType()
    {   return this.type;
    }
    
    /**
     * Gated like setLabel; writes the TYPE attribute that parse uses to choose the node class.
     */
    public void setType(String type)
    {   if (!doesSubmitStatusAllowEditing()) return;
        this.type = type;
        this.element.addAttribute("TYPE", this.type);
        this.document.setIsModified();
    }
    
    /**
     * @return  the node's ADMID attribute which links to its digital provenance in the ADM section
     */
    public String getAdmId()
    {   return this.admId;
    }
    
    /**
     * Gated like setLabel; changing the ADMID moves the node's link to a different provenance
     * entry.
     */
    public void setAdmId(String admId)
    {   if (!doesSubmitStatusAllowEditing()) return;
        this.admId = admId;
        this.element.addAttribute("ADMID", this.admId);
        this.document.setIsModified();
    }
    
    /**
     * @return  the weak link to the Dublin Core metadata of this object (stored in another part of the METS file...)
     */
    public String getDmdIdOAI_DC()
    {   return this.dmdIdOAI_DC;
    }
    
    /**
     * @return  the weak link to the EAD metadata of this object (stored in another part of the METS file...)
     */
    public String getDmdIdEAD()
    {   return this.dmdIdEAD;
    }
    
    public boolean fileExists()
    {   return this.fileExists;
    }
    
    public boolean canRead()
    {   return this.canRead;
    }
    
    public boolean canWrite()
    {   return this.canWrite;
    }

    public boolean canExecute()
    {   return this.canExecute;
    }
    //---------------------------------------------------------------------------------------------
    
    public SubmitStatus getSubmitStatus()
    {   if (getMyDMDSectionWithEAD() == null) return null;
    	return this.getMyDMDSectionWithEAD().getC().getSubmitStatus();
    }
    /**
     * A missing status counts as Undefined; a transition the table rejects is ignored without
     * error, e.g. requesting submission of a Submitted node leaves it Submitted.
     */
    public void setSubmitStatus(SubmitStatus newSubmitStatus)
    {   SubmitStatus currentSubmitStatus = this.getSubmitStatus();
        if (currentSubmitStatus == null) currentSubmitStatus = SubmitStatus.Undefined;
        if (currentSubmitStatus.isNextSubmitStatusAllowed(newSubmitStatus))
        {   this.getMyDMDSectionWithEAD().getC().setSubmitStatus(newSubmitStatus);
        }
    }
    /**
     * Bypasses the transition table, so any status, including moving out of Submitted, can be
     * written.
     */
    public void setSubmitStatus_force(SubmitStatus newSubmitStatus)
    {   this.getMyDMDSectionWithEAD().getC().setSubmitStatus(newSubmitStatus);
    }
    
    /**
     * Applies to this node and each descendant; each node checks its own transition, so only nodes
     * in Undefined or SubmitFailed end up SubmitRequested.
     */
    public void setSubmitRequested_recursive()
    {   for (NodeAbstract n : this.getWithDescendants())
        {   n.setSubmitStatus(SubmitStatus.SubmitRequested);
    	}
    }
    /**
     * Only nodes currently in SubmitRequested move to SubmitRequestPending; the rest keep their
     * status.
     */
    public void setSubmitRequestPending_recursive()
    {   for (NodeAbstract n : this.getWithDescendants())
        {   n.setSubmitStatus(SubmitStatus.SubmitRequestPending);
        }
    }
    
    /**
     * Nodes without an EAD section are always editable.
     */
    public boolean doesSubmitStatusAllowEditing()
    {   SubmitStatus submitStatus = this.getSubmitStatus();
        if (submitStatus == null) return true;
        else                      return submitStatus.isEditingAllowed();
    }

    //---------------------------------------------------------------------------------------------
    
    /**
     * If this node has no ADMID yet, a new one is set and a new digital provenance section is created for it.
     * 
     * @return  the digital provenance info (in PREMIS format) associated with this node
     */
    public DigiprovWithPremis getMyDigiprov()
    {   if (this.admId == null)
        {   this.setAdmId(UniqueID.getXML());
            new DigiprovWithPremis(this);  // the constructor adds the new digiprov to the AMD section
        }
        return this.getDocument().getAMDSection().getDigiprov(this.admId);
    }
    
    /**
     * @return  the EAD metadata associated with this node
     */
    public DMDSectionWithEAD getMyDMDSectionWithEAD()
    {   if (this.dmdIdEAD == null) return null;
        // The id is resolved through the document on every call, so the section returned is the
        // one currently registered under dmdIdEAD.
        return (DMDSectionWithEAD) this.getDocument().getDMDSection(this.dmdIdEAD);
    }
    
    /**
     * @return  if it exists: the OAI_DC metadata associated with this node; otherwise null
     */
    public DMDSectionWithOAI_DC getMyDMDSectionWithOAI_DC()
    {   if (this.dmdIdOAI_DC == null) return null;
        return (DMDSectionWithOAI_DC) this.getDocument().getDMDSection(this.dmdIdOAI_DC);
    }
    
    /**
     * The level of description lives in the EAD component's otherlevel; it drives which dynamic
     * metadata elements apply.
     */
    public LevelOfDescription getLevel()
    {   if (this.dmdIdEAD == null) return null;
        return this.getMyDMDSectionWithEAD().getC().getOtherLevel();
    }
    
    /**
     * Old elements are captured before the level changes because getDynamicMetadataElementsOrdered
     * follows the current level. E.g. old level with A and B, new level with B and C: A's value is
     * cleared, B is kept, and C is initialized if mandatory or always displayed.
     */
    public void setLevel(LevelOfDescription newLevel) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {   if (!doesSubmitStatusAllowEditing()) return;
        if (this.dmdIdEAD == null)           return;
        
        Collection<LevelMetadataElement> oldMDElements = getDynamicMetadataElementsOrdered();
        this.getMyDMDSectionWithEAD().getC().setOtherLevel(newLevel);

        for (LevelMetadataElement lmde : oldMDElements)
        {   if (!newLevel.getDynamicMetadataElements().containsKey(lmde.getId()))
            {   Logger.debug("Clearing: "+ lmde.getId() +" in Node: "+ this);
                lmde.clearValueInNode(this);
            }
        }
        initializeDynamicMetadataElementInstancesWhichAreMandatoryOrAlwaysDisplayed();
    }
    
    public String getUnitTitle()
    {   if (this.dmdIdEAD == null) return null;
        return getMyDMDSectionWithEAD().getC().getDid().getUnitTitle();
    }
    /**
     * Gated by submit status and silently ignored without an EAD section.
     */
    public void setUnitTitle(String unitTitle)
    {   if (!doesSubmitStatusAllowEditing()) return;
        if (this.dmdIdEAD == null) return;
        getMyDMDSectionWithEAD().getC().getDid().setUnitTitle(unitTitle);
    }
    
    /**
     * Returns a new list each call, so adding to or removing from it does not change the stored
     * events.
     */
    public List<Event> getMyEvents()
    {   return new ArrayList<Event>(this.getMyDigiprov().getEvents());
    }
    public Event getMyEvent(Integer index)
    {   return this.getMyEvents().get(index);
    }
    
    /**
     * @return  the root node of the structure map tree which contains this node
     */
    public NodeAbstract getRoot()
    {   return this.getDocument().getStructureMap().getRoot();
    }

    /**
     * @return  the total depth of this node
     */
    public int getDepth()
    {   if (isRoot()) return 0;
        else          return ((NodeAbstract) this.parent).getDepth() +1;
    }
    
    /**
     * @return  the treePath object representing this object
     */
    public TreePath getTreePath()
    {   Vector<NodeAbstract> path = new Vector<NodeAbstract>(10);
        NodeAbstract node = this;
        do
        {   path.add(0, node);
        } while((node = (NodeAbstract) node.parent) != null);
        return new TreePath(path.toArray(new NodeAbstract[0]));
    }
    
    /**
     * @return  the path of this object relative to its SIP folder
     */
    public String getPathString()
    {   StringBuilder path = new StringBuilder(200);
        NodeAbstract parent = this;
        do
        {   path.insert(0, "/"+ parent.getLabel());
        } while((parent = (NodeAbstract) parent.getParent()) != null);
        return path.toString().substring(1);
    }

    /**
     * @return  the absolute path of this object
     */
    public String getAbsolutePathString()
    {   return this.getDocument().getSipFolder() +"/"+ this.getPathString();
    }
    
    /**
     * @return  the corresponding file on disk (not necessarily being a root folder!)
     */
    public File getFile()
    {   return new File(this.getAbsolutePathString());
    }
    
    /**
     * @return  the original path (from which it was inserted) of this object; if there is none or it was a zip file, the absolute path
     */
    public String getOriginalPathString()
    {   String originalSIPFolder = this.getDocument().getOriginalSipFolder();
        if (originalSIPFolder == null || originalSIPFolder.toLowerCase().endsWith(".zip")) return getAbsolutePathString();
        else return originalSIPFolder +"/"+ this.getPathString();
    }
    
    public File getOriginalFile()
    {   return new File(this.getOriginalPathString());
    }
    
    /**
     * Share of the root's size in whole percent, using integer division: 250 of 1000 bytes gives
     * 25, 1 of 1000 gives 0. An empty root returns 0 to avoid dividing by zero.
     */
    public Long getRelativeSize()
    {   if (this.getRoot().getSize().longValue() == 0L) return 0L;
        return 100L * this.getSize() / this.getRoot().getSize();
    }
    
    /**
     * @return  a list of all PIDs for this node
     */
    public List<String> getPID()
    {   return this.getMyDMDSectionWithEAD().getC().getPID();
    }
    
    /**
     * Reads the first instance (index 0) of the named element as configured for this node's level.
     */
    public String getDynamicMetadataValueForName(String name) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {   return this.getDynamicMetadataValueForName(name, 0);
    }
    
    public String getDynamicMetadataValueForName(String name, int index) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {   return this.getLevel().getDynamicMetadataElement(name).getValueFromNode(index, this);
    }
    
    public List<String> getAllDynamicMetadataValuesForName(String name) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException
    {   return this.getLevel().getDynamicMetadataElement(name).getAllValuesFromNode(this);
    }

    public void setDynamicMetadataValueForName(String name, String value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, MetadataElementValidatorException
    {   this.setDynamicMetadataValueForName(name, 0, value);
    }

    /**
     * Only the setter is gated by submit status here; adding and deleting instances below are
     * passed straight to the element configuration.
     */
    public void setDynamicMetadataValueForName(String name, int index, String value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, MetadataElementValidatorException
    {   if (!doesSubmitStatusAllowEditing()) return;
        this.getLevel().getDynamicMetadataElement(name).setValueInNode(index, value, this);
    }
    
    public void addDynamicMetadataElementInstanceWithName(String name) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, MetadataElementCantAddException, EvalError
    {   this.getLevel().getDynamicMetadataElement(name).addMetadataElementInstanceToNode(this);
    }
    
    public void deleteDynamicMetadataElementInstanceWithName(String name, int index) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException, MetadataElementCantDeleteException
    {   this.getLevel().getDynamicMetadataElement(name).deleteMetadataElementInstanceFromNode(this, index);
    }
    
    /**
     * For each mandatory or always-displayed element of the level, a repeatable element with no
     * instance gets one added, and the existing instances get default values if needed. Failures
     * are printed and skipped per element or per instance, so one bad element does not stop the
     * rest.
     */
    public List<MetadataElementInstance> initializeDynamicMetadataElementInstancesWhichAreMandatoryOrAlwaysDisplayed()
    {   List<MetadataElementInstance> allInstances = new Vector<MetadataElementInstance>();
        for (LevelMetadataElement lmde : this.getDynamicMetadataElementsOrdered())
        {   if (lmde.isMandatory() || lmde.isAlwaysDisplayed())
            {   try {
                    // The instance list is fetched before a new instance may be added below.
                    List<MetadataElementInstance> mdeis = lmde.getMetadataElementInstancesOfNode(this);
                    if (lmde.isRepeatable() && mdeis.isEmpty())
                    {   lmde.addMetadataElementInstanceToNode(this);
                    }
                    for (MetadataElementInstance mdei : mdeis)
                    {   try
                        {   mdei.initializeValueIfNecessary();
                        }
                        catch(Exception ex) { ex.printStackTrace(); }
                        // An instance is collected even when its initialization threw.
                        allInstances.add(mdei);
                    }
                }
                catch(Exception ex) { ex.printStackTrace(); }
            }
        }
        return allInstances;
    }
    
    /**
     * Collects every instance in the level's configured order; an element whose lookup fails is
     * skipped after printing the stack trace.
     */
    public List<MetadataElementInstance> getDynamicMetadataElementInstances()
    {   List<MetadataElementInstance> allInstances = new Vector<MetadataElementInstance>();
        for (LevelMetadataElement lmde : this.getDynamicMetadataElementsOrdered())
        {   try
            {   allInstances.addAll(lmde.getMetadataElementInstancesOfNode(this));
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
        return allInstances;
    }
    
    /**
     * Same walk as above, keeping only instances that report isToBeDisplayed.
     */
    public List<MetadataElementInstance> getDynamicMetadataElementInstancesToBeDisplayed()
    {   List<MetadataElementInstance> allInstances = new Vector<MetadataElementInstance>();
        for (LevelMetadataElement lmde : this.getDynamicMetadataElementsOrdered())
        {   try
            {   for (MetadataElementInstance mdei : lmde.getMetadataElementInstancesOfNode(this))
                {   if (mdei.isToBeDisplayed()) allInstances.add(mdei);
                }
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
        return allInstances;
    }
    
    /**
     * Same walk, keeping instances that are mandatory but still empty; useful for listing what
     * blocks completion.
     */
    public List<MetadataElementInstance> getDynamicMetadataElementInstancesWhichAreMandatoryButNotSet()
    {   List<MetadataElementInstance> allInstances = new Vector<MetadataElementInstance>();
        for (LevelMetadataElement lmde : this.getDynamicMetadataElementsOrdered())
        {   try
            {   for (MetadataElementInstance mdei : lmde.getMetadataElementInstancesOfNode(this))
                {   if (mdei.isMandatoryButNotSet()) allInstances.add(mdei);
                }
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
        return allInstances;
    }
    
    /**
     * This method is more efficient than the above because it returns as soon as the first MD el. inst. which is mandatory and not set is found
     */
    public boolean hasDynamicMetadataElementInstancesWhichAreMandatoryButNotSet()
    {   for (LevelMetadataElement lmde : this.getDynamicMetadataElementsOrdered())
        {   try
            {   for (MetadataElementInstance mdei : lmde.getMetadataElementInstancesOfNode(this))
                {   if (mdei.isMandatoryButNotSet()) return true;
                }
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
        return false;
    }
    
    /**
     * Lists elements of the level that still accept one more instance on this node; errors drop
     * the element from the list.
     */
    public List<LevelMetadataElement> getDynamicMetadataElementsWhichCanBeAdded()
    {   List<LevelMetadataElement> allElements = new Vector<LevelMetadataElement>();
        for (LevelMetadataElement lmde : this.getDynamicMetadataElementsOrdered())
        {   try
            {   if (lmde.canAddOneInstanceToNode(this)) allElements.add(lmde);
            }
            catch(Exception ex) { ex.printStackTrace(); }
        }
        return allElements;
    }
    
    
    // -------------------------------------------------------------------------------------------------------------------
    /**
     * @return  the disk space used by this object
     */
    public abstract Long getSize();

    /**
     * @return  the number of children, grand-children and so on of this node
     */
    public abstract int getDescendantCount();
    
    /**
     * @return  a list of all descendants, including itself
     */
    public abstract List<NodeAbstract> getWithDescendants();

    public abstract List<NodeAbstract> getWithDescendantsDepthFirst();

    /**
     * @return  the total depth of this object's sub tree
     */
    public abstract int getTreeDepth();
    
    /**
     * searchFor treats a null from getMimeType, getFormatKey or getFormatName as no match.
     */
    public abstract String getChecksum();
    public abstract String getMimeType();
    public abstract String getFormatKey();
    public abstract String getFormatName();
    
    /**
     * @return  <b>true</b> if this node is a root node
     */
    public Boolean isRoot()
    {   return this.parent == null;
    }
    
    /**
     * @throws FileOperationNotAllowedException if this is a METS document on which file operations are not allowed
     */
    public void checkIfFileOperationNotAllowed(String fileName, String fileOp) throws FileOperationNotAllowedException
    {   if (this.document.getDocumentType() == DocumentAbstract.Type.METS && !this.getDocument().areFileOperationsAllowed())
            throw new FileOperationNotAllowedException(this.document, fileName, fileOp);
    }
    
    /**
     * The parent's level of description decides which sub-levels it allows
     * 
     * @return  true if the parent node of this object allows the given level of description
     */
    public boolean doesParentAllowSubLevel(LevelOfDescription level)
    {   if (level == null) return true;
        return this.doesParentAllowSubLevel(level.getName());
    }
    
    public boolean doesParentAllowSubLevel(String levelName)
    {   if (isRoot()) return true;
        return ((NodeFolder) this.getParent()).getLevel().allowsSubLevel(levelName);
    }
    
    public boolean doesParentAllowMyLevel()
    {   return this.doesParentAllowSubLevel(this.getLevel());
    }
    
    /**
     * Walks up the ancestors and returns true at the first one that is missing or unreadable
     * according to the cached flags; e.g. if a middle folder is unreadable, every node below it
     * returns true. The root's own flags are checked by its children.
     */
    public boolean hasPredecessorNotReadableByCurrentUser()
    {   NodeFolder parent = (NodeFolder) this.parent; 
        if (parent == null) return false;
        
        if (parent.fileExists && parent.canRead) return parent.hasPredecessorNotReadableByCurrentUser();
        else                                     return true;
    }

    /**
     * Same climb as above, testing the cached canWrite flag.
     */
    public boolean hasPredecessorNotWritableByCurrentUser()
    {   NodeFolder parent = (NodeFolder) this.parent; 
        if (parent == null) return false;
        
        if (parent.fileExists && parent.canWrite) return parent.hasPredecessorNotWritableByCurrentUser();
        else                                      return true;
    }

    /**
     * Same climb, requiring each ancestor to exist and be both readable and writable.
     */
    public boolean hasPredecessorNotReadableOrWritableByCurrentUser()
    {   NodeFolder parent = (NodeFolder) this.parent; 
        if (parent == null) return false;
        
        if (parent.fileExists && parent.canRead && parent.canWrite) return parent.hasPredecessorNotReadableOrWritableByCurrentUser();
        else                                                        return true;
    }
    
    /**
     * @return  <b>true</b> if this node is a file
     */
    public abstract boolean isFile();
    
    /**
     * @return  <b>true</b> if this node is a folder
     */
    public abstract boolean isFolder();
    
    public abstract boolean checkFixity();
    
    //-------------------------------------------------------------------------------------------------------------------
    // SUBMISSION AGREEMENT RELATED STUFF...
    
    public boolean checkAgainstSubmissionAgreement()
    {   return this.checkAgainstSubmissionAgreement(this.getDocument().getSubmissionAgreement(), this.getDocument().getDSSId());
    }
    
    public List<NodeFile> filesNotAllowedBySubmissionAgreement()
    {   return this.filesNotAllowedBySubmissionAgreement(this.getDocument().getSubmissionAgreement(), this.getDocument().getDSSId());
    }

    /**
     * Subclasses implement the check given an explicit agreement and session id.
     */
    public abstract boolean checkAgainstSubmissionAgreement(SubmissionAgreement sa, String dssId);
    public abstract List<NodeFile> filesNotAllowedBySubmissionAgreement(SubmissionAgreement sa, String dssId);
    
    public abstract boolean isAllowedBySA();
    
    // -------------------------------------------------------------------------------------------------------------------
    
    public abstract NodeAbstract searchId(String id);
    public abstract NodeAbstract searchFileId(String fileId);
    
    public abstract List<NodeAbstract> searchLabel(String label);
    
    /**
     * Case-insensitive substring match on the trimmed text; blank input matches nothing. The cheap
     * fields are tried first: file name, unit title, level name, format data, and finally every
     * dynamic metadata value.
     */
    public boolean searchFor(String searchString)
    {   String searchStringLower = searchString.trim().toLowerCase();
        if (searchStringLower.isEmpty()) return false;
        
        if (getFile().getName().toLowerCase().contains(searchStringLower)) return true;
        if (getUnitTitle().toLowerCase().contains(searchStringLower))      return true;
        if (getLevel().getName().toLowerCase().contains(searchStringLower))return true;
        if (getMimeType() != null && getMimeType().toLowerCase().contains(searchStringLower))   return true;
        if (getFormatKey() != null && getFormatKey().toLowerCase().contains(searchStringLower)) return true;
        if (getFormatName()!= null && getFormatName().toLowerCase().contains(searchStringLower))return true;
        
        // search in metadata:
        for (MetadataElementInstance mdei : this.getDynamicMetadataElementInstances())
        {   if (mdei.getValue() != null && mdei.getValue().toLowerCase().contains(searchStringLower)) return true;
        }
        
        return false;
    }
    
    /**
     * @throws IOException  when the rename didn't go well for any reason
     */
    public void rename(String label) throws FileAlreadyExistsException, IOException, FileOperationNotAllowedException
    {   checkIfFileOperationNotAllowed(label, "Rename");
        if (!doesSubmitStatusAllowEditing()) return;
        NodeFolder parent = (NodeFolder) this.getParent();
        if (parent != null && parent.doesAlreadyContainChildWithThisName(label))
        {   throw new FileAlreadyExistsException(label, parent.label);
        }
        this.setLabel(label);
        // A provenance event is recorded after the label change, which may also create the node's
        // digiprov section.
        this.createNewEvent("Renaming", "Manually", "Success", "");
    }
    
    /**
     * @throws IOException  when the move didn't go well for any reason
     */
    public void moveTo(NodeFolder toFolder) throws FileAlreadyExistsException, IOException, FileOperationNotAllowedException
    {   checkIfFileOperationNotAllowed(toFolder.label, "Move");
        if (this.getWithDescendants().contains(toFolder))
        {   throw new IOException("Can't move '"+ this.label +"' into itself or below itself");
        }
        if (toFolder.doesAlreadyContainChildWithThisName(this.label))
        {   throw new FileAlreadyExistsException(this.label, toFolder.getLabel());
        }
        // Removing first detaches the element from its old METS parent; dom4j refuses to add an
        // element that still has a parent, so the XML append below depends on this order.
        this.removeFromParent();
        this.parent = toFolder;
        toFolder.add(this);
        toFolder.getElement().add(this.element);
        this.createNewEvent("Path Modification", "Manually", "Success", "");
    }

    /**
     * @throws IOException  when the deletion didn't go well for any reason
     */
    public void delete() throws IOException, FileOperationNotAllowedException, FileUtilExceptionListException
    {   checkIfFileOperationNotAllowed(this.label, "Delete");
        this.removeFromParent();
        this.createNewEvent("Deletion", "Manually", "Success", "");
        if (this.getMyDMDSectionWithEAD() != null)    this.getMyDMDSectionWithEAD().delete();   // there should always be an EAD (it may even have been created in the constructor)
        if (this.getMyDMDSectionWithOAI_DC() != null) this.getMyDMDSectionWithOAI_DC().delete();
    }
    
    /**
     * Creates Dublin Core metadata from the provided source/argument and links it to this node
     * through an OAI_DC dmdSec element.
     * 
     * @param oaiDcDocument  the document used as a source (which must be a OAI_DC document)
     */
    public void addOAI_DCFromDocument(org.dom4j.Document oaiDcDocument)
    {   OAI_DC oaiDc = OAI_DC.create(this.getDocument(), oaiDcDocument);
        if (oaiDc == null) return;
        
        this.setDmdIdOAI_DC(((DMDSectionAbstract) oaiDc.getParent()).getId());
    }
    
    
    //-------------------------------------------------------------------------------------------------------------------
    @Override
    public int compareTo(NodeAbstract node)
    {   return this.compareString().compareTo(node.compareString());
    }
    
    //-------------------------------------------------------------------------------------------------------------------

    @Deprecated
    public int getColumnCount()
    {   throw new RuntimeException("This method should never be used! It violates the MVC paradigm! It doesn't belong here!");
    }
    
    /**
     * Both tree-table column accessors throw unconditionally, so any caller that asks the node for
     * column data gets a RuntimeException.
     */
    @Deprecated
    public Object getValueAt(int column)
    {   
        throw new RuntimeException("This method should never be used! It violates the MVC paradigm! It doesn't belong here!");
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    
    /**
     * This method is overridden to ensure that the structure in the METS file is always identical to that in the
     * tree structure: It makes sure that if a child is removed from the node's parent, the node will also be removed
     * from its METS parent element.
     */
    @Override
    public void removeFromParent()
    {   if (this.parent != null) super.removeFromParent();
        this.element.detach();  // detaches the corresponding element from the METS document
        this.document.setIsModified();
    }
    
    /**
     * Does nothing when the EAD link already resolves; otherwise a new EAD section is built for
     * this node and its id is linked through setDmdIdEAD.
     */
    public void createDMDSectionWithEADIfNecessary()
    {   if (this.getMyDMDSectionWithEAD() != null) return;
        DMDSectionWithEAD newDMDSection = new DMDSectionWithEAD(this);
        this.setDmdIdEAD(newDMDSection.getId());
    }
    
    //-------------------------------------------------------------------------------------------------------------------
    
    /**
     * @return  a String representation of this node
     */
    @Override
    public abstract String toString();
    
    /**
     * @return  the tree representation of the node and its descendants, up to (incl.) a predefined depth
     */
    public abstract String treeString(Integer depth);

    /**
     * Sort key used by compareTo.
     */
    protected abstract String compareString();
    
    //-------------------------------------------------------------------------------------------------------------------

    protected void initializeFileAccessRights()
    {   File file  = this.getFile();
        fileExists = file.exists();
        canRead    = file.canRead();
        canWrite   = file.canWrite();
        canExecute = file.canExecute();
        
        if (!fileExists || !canRead)  document.setIsAtLeastOneFileNotReadable();
        if (!canWrite)                document.setIsAtLeastOneFileNotWritable();
    }
    
    /**
     * Reuses the existing metadata div or appends one with LABEL OAI_DC and TYPE metadata, then
     * sets its DMDID, giving the same div form the loading constructor looks for. The change is
     * skipped when editing is blocked.
     */
    protected void setDmdIdOAI_DC(String dmdIdOAI_DC)
    {   if (!doesSubmitStatusAllowEditing()) return;
        this.dmdIdOAI_DC = dmdIdOAI_DC;
        Element metsDivOAI_DCLinkToDMD = (Element) this.element.selectSingleNode("./METS:div[@TYPE='metadata' and @LABEL='OAI_DC']");
        if (metsDivOAI_DCLinkToDMD == null) metsDivOAI_DCLinkToDMD = this.element.addElement("METS:div").addAttribute("LABEL","OAI_DC").addAttribute("TYPE","metadata");
        metsDivOAI_DCLinkToDMD.addAttribute("DMDID", this.dmdIdOAI_DC);
        this.document.setIsModified();
    }
    
    /**
     * Same as the OAI_DC variant for the EAD link; the node constructor relies on it when it
     * creates a missing EAD section.
     */
    protected void setDmdIdEAD(String dmdIdEAD)
    {   if (!doesSubmitStatusAllowEditing()) return;
        this.dmdIdEAD = dmdIdEAD;
        Element metsDivEADLinkToDMD = (Element) this.element.selectSingleNode("./METS:div[@TYPE='metadata' and @LABEL='EAD']");
        if (metsDivEADLinkToDMD == null) metsDivEADLinkToDMD = this.element.addElement("METS:div").addAttribute("LABEL","EAD").addAttribute("TYPE","metadata");
        metsDivEADLinkToDMD.addAttribute("DMDID", this.dmdIdEAD);
        this.document.setIsModified();
    }

    /**
     * Follows the current level, which is why setLevel reads it before switching levels.
     */
    protected List<LevelMetadataElement> getDynamicMetadataElementsOrdered()
    {   return this.getLevel().getDynamicMetadataElementsOrdered();
    }

    /**
     * Goes through getMyDigiprov, so the first event on a node without an ADMID also creates its
     * provenance section.
     */
    protected void createNewEvent(String type, String detail, String outcome, String outcomeDetail)
    {   this.getMyDigiprov().addNewEvent(type, detail, outcome, outcomeDetail);
    }
}
