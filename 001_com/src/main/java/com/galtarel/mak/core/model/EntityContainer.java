package com.galtarel.mak.core.model;

import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A container of entities.
 */
public interface EntityContainer extends UnconnectedEntityContainer {
    /**
     * Process an eclipse model delta. This method is called when a new
     * entity is created, deleted or whenever an entity is changed on the disk.
     * 
     * @param resource a workspace resource that has changed.
     * @param kind the kind of resource change (added, removed or changed).
     * @return whether the children of the resource should be visited.
     */
    public abstract boolean visitModel(IResource resource, int kind) throws MAKException;
    
    /**
     * Get all entities in this entity container.
     * 
     * @return all entities in this entity container.
     */
    public abstract Entity [] getEntities();
    
    /**
     * Get the number of entities in this entity contaioner.
     * @return the number of entities in this entity contaioner.
     */
    public abstract int size();
    
    /**
     * Creates a disconnected model project for an entity or standard.
     *
     * @param remoteFile 			specifies the FileObject that identifies the standard or entity that should be created locally.
     * @param movexCopyReference 	specifies the FileObject of the entity or standard that the new local entity should be copied from.
     * @param props 				properties that should be set on the created local file
     * @param monitor				monitors progress.
     * @throws MAKException Thrown if an exception occurs during the creation operation.
     */
    public abstract void create(FileObject remoteFile, FileObject movexCopyReference, EntityProperties props, IProgressMonitor monitor) throws MAKException;
    
    /**
     * Gets the entity corresponding to the given remote file object.
     * 
     * @param remoteFile source remote file object.
     * @param properties properties to be set on the file.
     * @param monitor monitors the progress.
     * @throws MAKException
     */
    public abstract void get(FileObject remoteFile, EntityProperties properties, IProgressMonitor monitor) throws MAKException;
    /**
     * Opens the entity for the given file object.
     *
     * @param remoteFile     remote file should be opened.
     * @param monitor        monitors the progress.
     * @return the Entity is being opened.
     * @throws MAKException The entity couldn't be opened.
     */
    public abstract Entity open(FileObject remoteFile, IProgressMonitor monitor) throws MAKException;
    
    /**
     * Gets the component this entity container belongs to.
     * @return the component this entity container belongs to.
     */
    public abstract Component getComponent();
    
    /**
     * Calculate path relative to container from a given file
     * resource.
     *
     * @param file the file resource.
     * @return path relative to container root directory.
     * @throws MAKException if the path couldn't be calculated.
     */
    public abstract IPath getContainerRelativePath(IFile file)  throws MAKException;
    
    /**
     * Get the actual eclipse resource of this container.
     * 
     * @return the actual eclipse resource of this container.
     */
    @Override
    public abstract IResource getActualResource();
    
    /**
     * Get entity corresponding to given name.
     * @param qName the entity name. The definition of this "name" depends on the entity
     * type.
     * @return an entity.
     */
    public abstract Entity find(String qName);
    
    /**
     * Get entity corresponding to given eclipse file.
     * 
     * @param file the file resource.
     * 
     * @return an entity.
     */
    public abstract Entity getEntity(IFile file);
}
