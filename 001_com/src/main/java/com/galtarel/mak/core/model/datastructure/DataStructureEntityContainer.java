/*
 * Holds the data structure entities of a component. It accepts .xml files, wraps each in a
 * DataStructureEntity and lists remote data structures through the system. Fetching a remote
 * structure builds the folder path under the component type folder and creates an empty xml file.
 * It then stores the remote source path and action number as persistent properties and fills the
 * xml through setXMLFileContent. That method parses the remote Java file with DSXmlBuilder and
 * serializes the DOM. Entities match remote file objects by relative path without extension, so a
 * remote "a/Foo.java" matches a local "a/Foo.xml".
 */
package com.galtarel.mak.core.model.datastructure;

import com.galtarel.mak.core.ds.DSXmlBuilder;
import com.galtarel.mak.core.model.AbstractEntityContainer;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.util.MAKException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The Data Structure Entity Container contains Data Structure
 * entities for the underlying component.
 */
public final class DataStructureEntityContainer extends AbstractEntityContainer {

    /**
     * The same string serves as type name and folder name; createLocalStructure uses it to find
     * the component type folder.
     */
    public static final String ENTITY_TYPE_NAME = "Datastructure"; //$NON-NLS-1$
    public static final String FOLDER_NAME = "Datastructure"; //$NON-NLS-1$

    private static final String DISPLAY_NAME = "Data Structures";
    private static final Logger LOG = Logger.getLogger(DataStructureEntityContainer.class);

    /**
     * Class Constructor.
     *
     * @param parent The parent of this container
     */
    public DataStructureEntityContainer(final Component parent) {
        super(parent);
    }

    /**
     * Class Constructor
     */
    public DataStructureEntityContainer() {
        super(null);
    }

    /**
     * Compares both paths without their extensions, e.g. "a/Foo.java" against "a/Foo.xml" gives
     * true, while "a/Foo.java" against "b/Foo.xml" gives false.
     */
    @Override
    protected boolean isEntity(final Entity entity, final FileObject fileObject) {
        try {
            IPath file = fileObject.getRelativePath().removeFileExtension();
            IPath entFile = getContainerRelativePath(entity.getFileResource()).removeFileExtension();
            return file.equals(entFile);
        } catch (MAKException e) {
            // If a path cannot be computed, the object is treated as no match.
            return false;
        }
    }

    @Override
    public String toString() {
        return DISPLAY_NAME;
    }

    protected IFile getLocalEntityFile(final IPath remoteFileObject) {
        return null;
    }

    @Override
    protected boolean accept(final IFile file) {
        // Only xml files become entities, since the xml is the entity's resource.
        return acceptXml(file);
    }

    @Override
    protected Entity newEntity(final IFile localFile) throws MAKException {
        return new DataStructureEntity(this, localFile);
    }

    @Override
    public String getTypeName() {
        return ENTITY_TYPE_NAME;
    }

    @Override
    public FileObject[] listFileObjects(final MovexSystem movexSystem,
                                        final String name,
                                        IProgressMonitor monitor) {
        // Listing is left entirely to the system object.
        return movexSystem.listDataStructures(name, monitor);
    }

    @Override
    protected String getFolderName() {
        return FOLDER_NAME;
    }

    @Override
    protected IFile createLocalResource(final FileObject remoteFileObject,
                                        final EntityProperties properties,
                                        final IProgressMonitor monitor) throws MAKException {
        IFile localFile = null;
        try {
            int scale = 1000;
            // Progress uses three 1000-unit steps: local structure, empty file creation and
            // content generation.
            monitor.beginTask("", scale * 3);

            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("Get Datastructure ").append(remoteFileObject).toString());
            }

            // The remote source is read through the local file system, so a missing file is
            // reported as a probable connection problem before anything is created.
            if (!remoteFileObject.getPath().toFile().exists()) {
                throw new MAKException(new StringBuilder("Can not get source content for ").append(remoteFileObject
                    .getQualifiedName())
                    .append(". Please check connection to server.")
                    .toString());
            }

            // first create the local structure
            localFile = createLocalStructure(remoteFileObject, new SubProgressMonitor(monitor, scale));

            // create the file resource in the local file structure
            localFile.create(new ByteArrayInputStream(new byte[0]), true, new SubProgressMonitor(monitor, scale));

            // set properties
            localFile.setPersistentProperty(EntityCst.PROPERTY_REMOTE_SOURCE, remoteFileObject.getPath().toOSString());
            // Both persistent properties are set before content generation, which can still fail
            // afterwards.
            localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());

            // set xml file content
            setXMLFileContent(remoteFileObject.getPath(), localFile, new SubProgressMonitor(monitor, scale));

            return localFile;

        } catch (CoreException e) {
            // On a CoreException a partly created file is deleted; a failure of that cleanup is
            // only logged so the original cause is still thrown.
            if (localFile != null) {
                try {
                    localFile.delete(true, new NullProgressMonitor());
                } catch (CoreException e1) {
                    LOG.warn("Failed to delete local resource when creation failed", e1);
                }
            }
            throw new MAKException(new StringBuilder("Creation of local resource failed for ").append(remoteFileObject)
                .toString(), e);
        } finally {
            // done runs on every path, including the MAKException thrown for a missing source.
            monitor.done();
        }
    }

    /**
     * Set the XML file content from the data structure defined in the remote Java file
     * @param remotePath
     * @param xmlFile
     * @param monitor
     * @throws MAKException
     */
    public void setXMLFileContent(IPath remotePath, IFile xmlFile, IProgressMonitor monitor) throws MAKException {

        // Parses the remote Java file into a DOM, rewrites the class identity when the xml name
        // differs, then serializes the DOM as indented UTF-8 into memory and writes it into the
        // xml file.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();

        try {
            DSXmlBuilder dsJavaToXML = new DSXmlBuilder();
            dsJavaToXML.parse(remotePath);
            // get the XML document
            Document xmlDoc = dsJavaToXML.getXMLDocument();

            // change class name in document if differs from name of target XML
            String xmlFileName = xmlFile.getFullPath().removeFileExtension().lastSegment();
            String javaFileName = remotePath.removeFileExtension().lastSegment();
            IPath dsSrcDir = xmlFile.getProject().getLocation().append("src").append("mvx") 
                                                               .append("app")
                                                               .append("ds");
            IPath javaPath = dsSrcDir.append(xmlFileName).addFileExtension("java");

            // Names are compared ignoring case. For example, remote Foo.java written into Bar.xml
            // sets ClassName to Bar, sets ClassFile to <project location>/src/mvx/app/ds/Bar.java
            // and blanks Version. Foo.java into foo.xml leaves the document unchanged.
            if (!xmlFileName.equalsIgnoreCase(javaFileName)) {
                javaFileName = xmlFileName;
                Element tableElement = xmlDoc.getDocumentElement();
                tableElement.setAttribute("ClassFile", javaPath.toString());
                tableElement.setAttribute("ClassName", javaFileName);
                tableElement.setAttribute("Version", "");
            }

            // use a Transformer for output
            TransformerFactory tf = TransformerFactory.newInstance();
            Transformer transformer = tf.newTransformer();
            transformer.setOutputProperty("indent", "yes");
            transformer.setOutputProperty("encoding", "UTF-8");
            DOMSource source = new DOMSource(xmlDoc);
            StreamResult sResult = new StreamResult(bos);
            // Serialization goes to a byte buffer first, so the file is replaced in one
            // setContents call.
            transformer.transform(source, sResult);

            // set contents of file
            xmlFile.setContents(new ByteArrayInputStream(bos.toByteArray()), false, false, monitor);
        } catch (TransformerConfigurationException ex) {
            throw new MAKException(new StringBuilder("Failed to set XML content for ").append(xmlFile).toString(), ex);
        } catch (TransformerException ex) {
            throw new MAKException(new StringBuilder("Failed to set XML content for ").append(xmlFile).toString(), ex);
        } catch (CoreException ex) {
            throw new MAKException(new StringBuilder("Failed to set XML content for ").append(xmlFile).toString(), ex);
        } finally {
            try {
                bos.close();
            } catch (IOException ex) {
                LOG.warn("Failed to close stream", ex);
            }
        }
    }

    /**
     * The xml is placed at the local object's path but filled from the remote object's Java file.
     * This is where the names can differ and setXMLFileContent rewrites the class name. Unlike
     * createLocalResource, only the action number is stored, and only after the content is set.
     */
    @Override
    protected IFile createNewLocalResource(final FileObject remoteFileObject,
                                           final FileObject localFileObject,
                                           final EntityProperties properties,
                                           final IProgressMonitor monitor) throws MAKException {
        try {
            if (LOG.isDebugEnabled()) {
                LOG.debug(new StringBuilder("Create new Datastructure ").append(localFileObject.getName()).toString());
            }

            IFile localFile = createLocalStructure(localFileObject, monitor);

            // create empty file
            localFile.create(new ByteArrayInputStream(new byte[0]), true, monitor);

            // set XML contents
            setXMLFileContent(remoteFileObject.getPath(), localFile, monitor);

            // set properties
            localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
            return localFile;

        } catch (CoreException e) {
            throw new MAKException(new StringBuilder("Failed to create new local DS resource for ")
                .append(remoteFileObject)
                .toString(), e);
        }
    }


    /**
     * Returns a file handle under the component's type folder with the extension changed to xml,
     * e.g. "a/Foo.java" gives "a/Foo.xml". Parent folders are created, but the file itself is not,
     * so callers must call create.
     */
    protected IFile createLocalStructure(final FileObject remoteFileObject,
                                         final IProgressMonitor monitor) throws MAKException {
        try {
            int scale = 1000;
            monitor.beginTask("Creating local structure", scale);

            IFolder cmpTypeFolder = getComponentTypeFolder(remoteFileObject.getComponent(),
                                                           ENTITY_TYPE_NAME,
                                                           new SubProgressMonitor(monitor, scale));

            IPath localRelFilePath = remoteFileObject.getRelativePath()
                                                     .removeFileExtension()
                                                     .addFileExtension("xml");
            IFile localFile = cmpTypeFolder.getFile(localRelFilePath);
            mkdirs(localFile.getParent(), new SubProgressMonitor(monitor, scale));
            return localFile;
        } catch (MAKException e) {
            throw new MAKException(new StringBuilder("Failed to create local DS structure for ")
                .append(remoteFileObject)
                .toString(), e);
        } finally {
            monitor.done();
        }
    }

}
