/*
 * Wraps the METS structMap element together with the root node of the SIP tree. It either reads an
 * existing tree from the METS document or builds a new one from a file or folder on disk. Both
 * factories go through the private constructor and then set the root; everything below the root is
 * handled by the node classes.
 */
package ch.bridalin.docudarc.mets.structmap;

import ch.bridalin.docudarc.exceptions.FileAlreadyExistsException;
import ch.bridalin.docudarc.exceptions.FileOperationNotAllowedException;
import ch.bridalin.docudarc.mets.Document;
import ch.bridalin.docutools.file.exception.FileUtilExceptionListException;

import java.io.File;
import java.io.IOException;

import org.dom4j.Element;

/**
 * The Structure Map in the Document: it holds the tree of nodes, one for each file and folder of
 * the SIP
 */
public class StructureMap extends ch.bridalin.docudarc.common.NodeAbstract
{
    /**
     * Null when the structMap has no div or the root file was left out; toString checks for this
     * before printing.
     */
    private NodeAbstract root;
    
    private StructureMap(Document document, Element element)
    {   this.document = document;
        this.element  = element;
    }
    
    /**
     * Reads the tree from the root div of the existing Structure Map; without a root div the root
     * stays null.
     */
    public static StructureMap parse(Document document)
    {   StructureMap structMap = new StructureMap(document, (Element) document.selectSingleNode("./METS:mets/METS:structMap"));
        // Only the first div directly under structMap is taken as the root; any other divs at that
        // level are not read.
        Element rootElement   = (Element) structMap.element.selectSingleNode("./METS:div");
        if (rootElement != null) structMap.root = NodeAbstract.parse(structMap, rootElement);
        return structMap;
    }
    
    /**
     * Creates a new Structure Map, appended to the root, whose root node is a copy of the given
     * file or folder.
     */
    public static StructureMap create(Document document, File file)
        throws IOException, FileAlreadyExistsException, FileOperationNotAllowedException, FileUtilExceptionListException
    {   StructureMap structMap = new StructureMap(document, document.getRootElement().addElement("METS:structMap"));
        structMap.root = NodeAbstract.createRootNode(structMap, file);
        return structMap;
    }
    
    /**
     * @return  the root node, or null when the root file was left out (hidden, or refused by the submission agreement)
     */
    public NodeAbstract getRoot()
    {   return this.root;
    }
    
    @Override
    public String toString()
    {   return "\n[StructureMap:\n"+ (this.root == null ? "" : this.root.treeString(Integer.MAX_VALUE)) +"]";
    }
}
