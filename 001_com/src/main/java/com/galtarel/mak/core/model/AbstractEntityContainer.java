package com.galtarel.mak.core.model;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Abstract implementation of an entity container.
 */
public abstract class AbstractEntityContainer implements EntityContainer {

    private static final Logger LOGGER = Logger.getLogger(AbstractEntityContainer.class);

    private final Component m_parent;
    /**
     * Keyed by entity.toString(). Two entities with the same string share one slot, and the later
     * one replaces the earlier.
     */
    private final Map<String, Entity> m_entities;
    /**
     * Lazily built snapshot of the map values. add and delete reset it to null.
     */
    private Entity[] m_cachedEntities;

    /**
     * Default constructor.
     * 
     * @param parent the parent component
     */
    protected AbstractEntityContainer(Component parent) {
        this.m_parent = parent;
        this.m_entities = new HashMap<String, Entity>();
        this.m_cachedEntities = null;
    }

    /**
     * Create a CoreException from the given message and throwable.
     * 
     * @param message the error message
     * @param throwable the underlying cause
     * 
     * @return new core exception
     */
    protected static final CoreException newCoreException(String message, Throwable throwable) {
        IStatus status = new Status(IStatus.ERROR, MAKCorePlugin.getDefault().getPluginName(), IStatus.OK, message, throwable);
        return new CoreException(status);
    }

    /**
     * Returns the shared cached array in HashMap order. Callers must not modify it. It is rebuilt
     * only after the next add or delete.
     */
    public final Entity[] getEntities() {
        if (m_cachedEntities == null) {
            m_cachedEntities = m_entities.values().toArray(new Entity[m_entities.size()]);
        }

        return m_cachedEntities;
    }

    public final int size() {
        return m_entities.size();
    }

    /**
     * Visit a resource. This method is internal to the plugin. Use with care.
     * 
     * @param resource the actual resource
     * @param eventType the event type
     * 
     * @return true if the content should be scanned as well, false otherwise
     * 
     * @throws MAKException
     */
    public final boolean visitModel(IResource resource, int eventType) throws MAKException {

        int resourceType = resource.getType();

        // Returning true lets the visitor descend into folders. Files, projects and other resource
        // types stop the descent.
        if (resourceType == IResource.FOLDER) {
            return true;
        }

        // accept is consulted only for files. Folders never reach it.
        if (resourceType == IResource.FILE && accept((IFile) resource)) {
            visitFile((IFile) resource, eventType);
        }

        return false;
    }

    /**
     * Returns true if the given file resource is relevant for this entity container and false otherwise.
     * 
     * @param file the file resource
     * 
     * @return true if the given file resource is relevant for this entity container and false otherwise
     */
    protected abstract boolean accept(IFile file);

    /**
     * Returns true if the given file is a Java file (i.e. if it has the java extension).
     * 
     * @param file the file to check
     * @return true if the given file is a java file
     */
    protected final boolean acceptJava(IFile file) {
        return "java".equals(file.getFileExtension());
    }

    /**
     * Returns true if the given file is a XML file (i.e. if it has the xml extension).
     * 
     * @param file the file to check
     * @return true if the given file is a xml file
     */
    protected final boolean acceptXml(IFile file) {
        return "xml".equals(file.getFileExtension());
    }

    /**
     * Update the model of this entity container with the given file.
     * 
     * @param file the actual file
     * @param eventType the event type (1 adds, 2 deletes)
     * 
     * @throws MAKException
     */
    private void visitFile(IFile file, int eventType) throws MAKException {
        // ASSERT: file exists and is acceptable

        Entity entity = getEntity(file);

        // 1 adds the entity only when the file is not tracked yet, and 2 removes it only when it
        // is tracked. Any other event type is ignored.
        if (eventType == 1) {
            if (entity == null) {
                entity = newEntity(file);
                add(entity);
            }

        } else if (eventType == 2) {

            if (entity != null) {
                delete(entity);
            }
        }
    }

    /**
     * True if the entity has a valid lock (held by current user).
     * 
     * @param entity the entity to check
     * @return true if a valid lock is found
     */
    @SuppressWarnings("unused")
    private boolean hasValidLock(Entity entity) {
        // A MAKException while reading the lock is logged and counts as no valid lock.
        try {
            if (entity == null) {
                return false;
            }

            LockInfo info = entity.getLockInfo();

            if (info != null && info.isLockedByCurrentUser()) {
                return true;
            }
        } catch (MAKException e) {
            LOGGER.error("Failed to check lock", e);
        }

        return false;
    }

    /**
     * Returns the local entity for the given file. Returns null if no entity matched the file.
     * 
     * @param file the file resource to find
     * 
     * @return the entity for the given file resource. Returns null of no entity was found for the given file
     */
    public final Entity getEntity(IFile file) {

        // Linear scan comparing file resources, so a lookup costs one pass over all entities.
        for (Iterator<Entity> i = m_entities.values().iterator(); i.hasNext();) {
            Entity entity = i.next();

            if (entity.getFileResource().equals(file)) {
                return entity;
            }
        }

        return null;
    }

    /**
     * Add the given entity to this container.
     * 
     * @param entity
     */
    private void add(Entity entity) {
        m_entities.put(entity.toString(), entity);
        m_cachedEntities = null;

        // Any change to the entity set marks the project root as changed.
        ProjectRoot root = getComponent().getProject().getProjectRoot();
        root.setChanged();
    }

    /**
     * Delete the given entity.
     * 
     * @param entity the entity to delete
     */
    private void delete(Entity entity) {
        m_entities.remove(entity.toString());
        m_cachedEntities = null;

        ProjectRoot root = getComponent().getProject().getProjectRoot();
        root.setChanged();
    }

    /**
     * Get the remote resource and add it to the local structure (add the appropriate entity as well).
     * 
     * @param remoteFileObject the remote file object
     * @param properties the entity properties
     * @param monitor the progress monitor
     * 
     * @throws MAKException
     */
    public final void get(FileObject remoteFileObject, EntityProperties properties, IProgressMonitor monitor) throws MAKException {
        // Tracked entities are not checked first. An entity with the same toString replaces the
        // existing map entry.
        IFile localFile = createLocalResource(remoteFileObject, properties, monitor);
        Entity entity = newEntity(localFile);

        Profiler.trace("Local entity created: " + entity);

        add(entity);
    }

    /**
     * Create and prepare the local resource for the given (remote) file object.
     * 
     * @param remoteFileObject the remote file object
     * @param properties the entity (checkout) properties
     * @param monitor the progress monitor
     */
    public final void create(FileObject remoteFileObject, FileObject localFileObject, EntityProperties properties,
            IProgressMonitor monitor) throws MAKException {
        // Only the local resource is created. No entity is added and the returned file is
        // discarded.
        createNewLocalResource(remoteFileObject, localFileObject, properties, monitor);
    }

    /**
     * Open the entity matching the given file object.
     * 
     * @param fileObject file object
     * @param monitor the progress monitor
     * 
     * @return an entity that matches the file object. MAKException if no entity match the file object
     * @throws MAKException
     */
    public final Entity open(FileObject fileObject, IProgressMonitor monitor) throws MAKException {

        // Unlike getEntity, a miss throws instead of returning null.
        for (Iterator<Entity> i = m_entities.values().iterator(); i.hasNext();) {
            Entity entity = i.next();

            if (isEntity(entity, fileObject)) {
                return entity;
            }
        }

        throw new MAKException("Failed to find entity for " + fileObject);
    }

    /**
     * Returns true if the given entity is an instance model entity for the given file object.
     * 
     * @param entity
     * @param fileObject
     * @return true if the entity matches the file object
     */
    protected abstract boolean isEntity(Entity entity, FileObject fileObject);

    /**
     * Create a new entity from the given IFile resource.
     * 
     * @param file the actual file resource
     * @return the (local) entity for the given IFile resource
     * @throws MAKException
     */
    protected abstract Entity newEntity(IFile file) throws MAKException;

    /**
     * Create and prepare the local resource for the given (remote) file object.
     * 
     * @param remoteFileObject the remote file object
     * @param properties the entity properties
     * @param monitor the progress monitor
     * 
     * @return the created file
     * 
     * @throws MAKException
     */
    protected abstract IFile createLocalResource(FileObject remoteFileObject, EntityProperties properties, IProgressMonitor monitor)
            throws MAKException;

    /**
     * Create a new local resource based on the given file object.
     * 
     * @param remoteFileObject the remote file object
     * @param localFileObject the local file object
     * @param monitor the progress monitor
     * @return the created local resource
     * 
     * @throws MAKException
     */
    protected abstract IFile createNewLocalResource(FileObject remoteFileObject, FileObject localFileObject, EntityProperties properties,
            IProgressMonitor monitor) throws MAKException;

    /**
     * Get a folder of the given name and component (type).
     * 
     * @param component the name of the component to store the folder in
     * @param folderName the name of the folder
     * @param monitor the progress monitor
     * 
     * @return the folder resource (that is, a component type folder intended for this entity container)
     * @throws MAKException if the folder does not exist
     */
    protected final IFolder getComponentTypeFolder(String component, String folderName, IProgressMonitor monitor) throws MAKException {
        // Locking on ProjectRoot.class serializes this with any other code that locks on the same
        // class. The monitor is started with 3000 units but advanced by only 1000. The component
        // argument is used only in the error message.
        synchronized (ProjectRoot.class) {
            final int scale = 1000;
            monitor.beginTask("", 3 * scale);

            try {
                IProject cmpProject = Projects.getComponentProject(m_parent);
                IFolder result = cmpProject.getFolder(folderName);
                monitor.worked(scale);

                if (!result.exists()) {
                    throw new MAKException("Failed to find folder " + folderName + " in " + component);
                }

                return result;
            } finally {
                monitor.done();
            }
        }
    }

    /**
     * Get the folder of the given name (and creates it if it does not exist).
     * 
     * @param component name of component level container (ex. Prop)
     * @param folderName name of folder (ex. Main)
     * 
     * @return the actual Eclipse IFolder for the counterpart of the provided Movex component folder type
     * @throws MAKException
     */
    private IFolder getEnvironmentTypeFolder(String component, String folderName, IProgressMonitor monitor) throws MAKException {
        try {
            final int scale = 1000;

            // The first 1000 of the 2000 units cover the lookup. The rest goes to the sub-monitor
            // when the folder has to be created.
            monitor.beginTask("Verifying local folder structure", 2 * scale);

            IProject envProject = Projects.getEnvironmentProject(this);
            IFolder cmpFolder = envProject.getFolder(component);
            IFolder result = cmpFolder.getFolder(folderName);
            monitor.worked(scale);

            if (!result.exists()) {
                // Only the last folder is created. If the component folder is missing, the
                // CoreException is wrapped below.
                result.create(true, true, new SubProgressMonitor(monitor, scale));
            }

            return result;

        } catch (MAKException e) {
            throw new MAKException("Failed to get folder " + folderName + " for component=" + component, e);
        } catch (CoreException e) {
            throw new MAKException("Failed to get folder " + folderName + " for component=" + component, e);
        } finally {
            monitor.done();
        }
    }

    /**
     * Creates a full hierarchy of container resources (ex. project, folder, sub-folder etc.)
     * 
     * @param container the container resource to create
     * @param monitor the progress monitor
     * 
     * @throws MAKException
     */
    protected final void mkdirs(IContainer container, IProgressMonitor monitor) throws MAKException {
        // Parents are created first, because a folder cannot be created under a missing parent.
        // Recursion stops at the first existing folder or at a non-folder container, such as a
        // project, which is never created here.
        if (container.getType() == IResource.FOLDER && !container.exists()) {
            mkdirs(container.getParent(), monitor);

            try {
                ((IFolder) container).create(true, true, monitor);
            } catch (CoreException e) {
                throw new MAKException("Failed to create directory structure for " + container, e);
            }
        }
    }

    /**
     * Get the parent component.
     * 
     * @return this entity containers parent component
     */
    public final Component getComponent() {
        return m_parent;
    }

    /**
     * Get relative path to this container.
     * 
     * @param fileResource the file resource
     * 
     * @return relative path to this entity container
     */
    public final IPath getContainerRelativePath(IFile fileResource) throws MAKException {
        // With folderName "Main", the path "Main/com/x/A.java" gives "com/x/A.java". Any other
        // first segment throws.
        IPath projectRelPath = fileResource.getProjectRelativePath();

        String folderName = getFolderName();

        if (!projectRelPath.segment(0).equals(folderName)) {
            String msg = "Bad relative path \"" + projectRelPath + "\". Expected \"" + folderName + "\" but got \""
                    + projectRelPath.segment(0) + "\".";

            throw new MAKException(msg);
        }

        return projectRelPath.removeFirstSegments(1); // Skip the container default (folder) name.
    }

    /**
     * Get the name of this entity containers folder.
     * 
     * @return name of this entity containers folder
     */
    protected abstract String getFolderName();

    /**
     * Prepare local structure for the given (remote) file object.
     * 
     * @param localFileObject the remote file object
     * 
     * @param folderName the folder name to put the remote object into
     * @param monitor the progress monitor
     * 
     * @return the local (file) resource for the given file object
     * @throws MAKException
     */
    protected final IFile createLocalStructure(FileObject localFileObject, String folderName, IProgressMonitor monitor) throws MAKException {
        try {
            IFolder cmpTypeFolder = getComponentTypeFolder(localFileObject.getComponent(), folderName, monitor);
            // Resolved under the component type folder. Any missing parent folders are created
            // before the file is returned.
            IFile localFile = cmpTypeFolder.getFile(localFileObject.getRelativePath());
            mkdirs(localFile.getParent(), monitor);

            return localFile;
        } catch (MAKException e) {
            throw new MAKException("Failed to create local Lng structure for " + localFileObject, e);
        }
    }

    /**
     * Returns the actual resource.
     * 
     * @return the Eclipse IResource representation for the physical resource
     */
    public final IResource getActualResource() {
        // Assumes the component's resource is a container. findMember returns null when the folder
        // does not exist.
        return ((IContainer) this.getComponent().getActualResource()).findMember(getFolderName());
    }

    /**
     * Create a local resource from the given file path.
     * 
     * @param localFile the file to create the local resource from
     * @param remotePath the path to the physical resource
     * @param monitor the progress monitor
     * 
     * @throws MAKException
     */
    protected final void createLocalResource(IFile localFile, IPath remotePath, IProgressMonitor monitor) throws MAKException {
        InputStream is = null;

        try {
            // IFile.create needs an existing parent folder, so the hierarchy is made before the
            // stream is opened.
            mkdirs(localFile.getParent(), monitor); // Create hierarchy if it is missing
            is = new BufferedInputStream(new FileInputStream(remotePath.toFile()), 4096);
            localFile.create(is, true, monitor);
            // Recorded only after the local file was created successfully.
            Profiler.copiedFile(remotePath);
        } catch (FileNotFoundException e) {
            throw new MAKException("Failed to create local resource for " + remotePath, e);
        } catch (CoreException e) {
            throw new MAKException("Failed to create local resource for " + remotePath, e);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Find an entity matching the given qualified name.
     * 
     * @param qualifiedName the qualified name of the instance model entity or aspect to find
     * 
     * @return an entity matching the given qualified name or null if no such entity was found
     */
    public final Entity find(String qualifiedName) {
        try {
            // Returns the first match from the cached snapshot. A MAKException from any entity
            // stops the search, and the method returns null.
            for (Entity entity : getEntities()) {
                if (entity.getQualifiedName().equals(qualifiedName)) {
                    return entity;
                }
            }
        } catch (MAKException e) {
            LOGGER.error("Failed to find an entity matching " + qualifiedName, e);
        }

        return null;
    }

    /**
     * Get the parent project.
     * 
     * @return the parent project for this entity container
     */
    public final Project getProject() {
        return getComponent().getProject();
    }
}
