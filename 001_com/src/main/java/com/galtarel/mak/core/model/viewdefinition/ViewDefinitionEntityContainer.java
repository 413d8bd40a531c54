/*
 * Manages a component's view definitions as entities. A view definition may be a .mvx source with
 * a generated .xml of the same base name beside it. accept makes the .mvx the entity and hides its
 * .xml, while isEntity compares paths without extensions, so either file of a pair matches the
 * entity. Fetching or copying a remote .mvx also brings its .xml sibling when one exists; copies
 * have the old name replaced by the new one as a whole word. Files are read and written as
 * ISO-8859-1.
 */
package com.galtarel.mak.core.model.viewdefinition;

import com.galtarel.mak.core.model.AbstractEntityContainer;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityCst;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.util.MAKException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The View Definition Entity Container contains the view definitions of the
 * underlying component, in two-letter folders (<code>MM/MMS001.xml</code>).
 * The entity is the view definition source of the master UI site: a
 * <code>.mvx</code> file (whose generated <code>.xml</code> lies beside it) or,
 * where there is no <code>.mvx</code>, the <code>.xml</code> file.
 */
public final class ViewDefinitionEntityContainer extends AbstractEntityContainer {

    /**
     * Returned by getTypeName, and also used as the name of the component folder that holds the
     * view definitions.
     */
    public static final String ENTITY_TYPE_NAME = "ViewDefinition"; //$NON-NLS-1$
    public static final String FOLDER_NAME = ENTITY_TYPE_NAME;

    private static final String DISPLAY_NAME = "View Definitions";
    /**
     * Compared with getFileExtension, which returns the extension without its dot.
     */
    private static final String MVX = "mvx"; //$NON-NLS-1$
    private static final String XML = "xml"; //$NON-NLS-1$
    /** Files are copied byte for byte; only the ASCII name is replaced. */
    private static final String ENCODING = "ISO-8859-1"; //$NON-NLS-1$
    private static final Logger LOG = Logger.getLogger(ViewDefinitionEntityContainer.class);

    public ViewDefinitionEntityContainer(final Component parent) {
        super(parent);
    }

    public ViewDefinitionEntityContainer() {
        super(null);
    }

    /**
     * Extensions are removed before the comparison, so a remote MM/MMS001.xml matches an entity
     * held as MM/MMS001.mvx.
     */
    @Override
    protected boolean isEntity(final Entity entity, final FileObject fileObject) {
        try {
            IPath file = fileObject.getRelativePath().removeFileExtension();
            IPath entFile = getContainerRelativePath(entity.getFileResource()).removeFileExtension();
            return file.equals(entFile);
        } catch (MAKException e) {
            LOG.error("Error checking entity " + entity, e);
            return false;
        }
    }

    @Override
    public String toString() {
        return DISPLAY_NAME;
    }

    @Override
    protected boolean accept(final IFile file) {
        // A .mvx file is always an entity. An .xml file is one only when no .mvx of the same base
        // name exists beside it on disk, so a pair yields a single entity.
        String extension = file.getFileExtension();
        if (MVX.equals(extension)) {
            return true;
        }
        return XML.equals(extension) && !getSibling(file.getLocation(), MVX).toFile().exists();
    }

    @Override
    protected Entity newEntity(final IFile localFile) throws MAKException {
        return new ViewDefinitionEntity(this, localFile);
    }

    @Override
    public String getTypeName() {
        return ENTITY_TYPE_NAME;
    }

    @Override
    public FileObject[] listFileObjects(final MovexSystem movexSystem, final String name, final IProgressMonitor monitor) {
        return movexSystem.listViewDefinitions(name, monitor);
    }

    @Override
    protected String getFolderName() {
        return FOLDER_NAME;
    }

    /**
     * Fetches the remote file into the component's view definition folder at the same relative
     * path. The three monitor units cover the folder, the main file and the optional sibling.
     */
    @Override
    protected IFile createLocalResource(final FileObject remoteFileObject, final EntityProperties properties,
                                        final IProgressMonitor monitor) throws MAKException {
        try {
            monitor.beginTask("Creating local view definition resource", 3);
            IFolder folder = getComponentTypeFolder(remoteFileObject.getComponent(), FOLDER_NAME, new SubProgressMonitor(monitor, 1));
            IFile localFile = folder.getFile(remoteFileObject.getRelativePath());
            createLocalResource(localFile, remoteFileObject.getPath(), new SubProgressMonitor(monitor, 1));

            // An .mvx source comes with the .xml generated from it
            IPath remoteXml = getSibling(remoteFileObject.getPath(), XML);
            // Only a local .mvx pulls in its sibling, and only if the remote .xml exists on disk;
            // for an .xml file, the sibling path would be the file itself.
            if (MVX.equals(localFile.getFileExtension()) && remoteXml.toFile().exists()) {
                // The sibling keeps the same relative folder, so MM/MMS001.mvx brings
                // MM/MMS001.xml.
                IFile localXml = folder.getFile(getSibling(remoteFileObject.getRelativePath(), XML));
                createLocalResource(localXml, remoteXml, new SubProgressMonitor(monitor, 1));
            }
            // Only the main file receives the remote source and action number properties; the
            // sibling .xml gets neither.
            localFile.setPersistentProperty(EntityCst.PROPERTY_REMOTE_SOURCE, remoteFileObject.getPath().toOSString());
            localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
            return localFile;
        } catch (CoreException e) {
            throw new MAKException("Failed to create local view definition resource for " + remoteFileObject, e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Creates a new view definition as a copy of the remote one (and of its
     * generated <code>.xml</code>) with the view definition name replaced by
     * the new name.
     */
    @Override
    protected IFile createNewLocalResource(final FileObject remoteFileObject, final FileObject localFileObject,
                                           final EntityProperties properties, final IProgressMonitor monitor)
        throws MAKException {
        try {
            monitor.beginTask("Creating new local view definition resource", 3);
            IFolder folder = getComponentTypeFolder(localFileObject.getComponent(), FOLDER_NAME, new SubProgressMonitor(monitor, 1));
            IFile localFile = folder.getFile(localFileObject.getRelativePath());
            // Folders have to exist before IFile.create is called. The .xml sibling has the same
            // parent, so one mkdirs call serves both files.
            mkdirs(localFile.getParent(), monitor);
            copyRenamed(remoteFileObject.getPath().toFile(), localFile, remoteFileObject.getName(), localFileObject.getName(), monitor);

            File remoteXml = getSibling(remoteFileObject.getPath(), XML).toFile();
            // The pair rule uses the local file's extension: the sibling is copied only when the
            // new file is a .mvx and the remote .xml exists.
            if (MVX.equals(localFile.getFileExtension()) && remoteXml.exists()) {
                IFile localXml = folder.getFile(getSibling(localFileObject.getRelativePath(), XML));
                copyRenamed(remoteXml, localXml, remoteFileObject.getName(), localFileObject.getName(), monitor);
            }
            localFile.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, properties.getActionNumber());
            monitor.worked(2);
            return localFile;
        } catch (IOException e) {
            throw new MAKException("Failed to read the source view definition " + remoteFileObject, e);
        } catch (CoreException e) {
            throw new MAKException("Failed to create new local view definition resource for " + localFileObject, e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Reads the whole source file, replaces each whole-word occurrence of the old name with the
     * new one, and creates the target with the same encoding. Renaming MMS001 to MMS101 leaves
     * MMS0011 unchanged. Because IFile.create is used, an existing target makes the call fail with
     * a CoreException.
     */
    private static void copyRenamed(final File source, final IFile target, final String oldName, final String newName,
                                    final IProgressMonitor monitor) throws IOException, CoreException {
        String content = FileUtils.readFileToString(source, ENCODING)
            .replaceAll("\\b" + Pattern.quote(oldName) + "\\b", Matcher.quoteReplacement(newName)); //$NON-NLS-1$
        target.create(new ByteArrayInputStream(content.getBytes(ENCODING)), true, monitor);
    }

    /**
     * Swaps the last extension, so MM/MMS001.mvx with xml gives MM/MMS001.xml, and a path without
     * an extension simply gains one.
     */
    private static IPath getSibling(final IPath path, final String extension) {
        return path.removeFileExtension().addFileExtension(extension);
    }
}
