package com.galtarel.mak.core.model;

import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.util.MAKException;

import java.util.Observer;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
* The common interface for all MVX entities.
* 
*/
public interface Entity extends ModelResource, Lockable {
    /**
     * Gets the eclipse file resource.
     * 
     * @return the eclipse file resource.
     */
    public IFile getFileResource();
    
    /**
     * Gets the action number being used as a working action for this file.
     * 
     * @return the action number being used as a working action for this file.
     */
    public ActionID getActionNumber();
    
    /**
     * The time when this file was last deployed.
     * 
     * @return a <code>String</code> with a date and time or null if
     * the file hasn't been deployed yet.
     */
    public String getDeployTime();
    
    /**
     * Gets the Movex system this entity belongs to.
     * @return the Movex system this entity belongs to.
     */
    public MovexSystem getMovexSystem();
    
    /**
     * This method lets you deploy the file of this resource into one particular M3 system.
     * 
     * @param comment                   deployment comment
     * @param deployHead                if true then the entity will be deployed to sandbox
     * @param checkForConflict          activate consistency check
     * @param inputMonitor              progress monitor
     * @param outputWriter              target for textual message to user
     * @throws MAKException             eventual undesired conflict found or any other process error
     */
    public void deploy(String comment, boolean deployHead, boolean checkForConflict, IProgressMonitor inputMonitor, ConsoleWriter outputWriter) throws MAKException;
    
    /**
     * If the file is a new file, that is, one which does not have an equivalent
     * Entity in MVX.
     *  
     * @return true if the file is a new and not existing in Movex
     */
    public boolean isNewEntity();
    
    /**
     * If current file can be deployed to the sandbox.
     * 
     * @return true if the entity can be deployed to the sandbox.
     */
    public boolean isSandboxDeployable();

    /**
     * If current file can be deployed to a target A/N.
     * 
     * @param deployHead for head A/N or target A/N
     * @return true if the entity can be deployed.
     */
    public boolean isDeployable(boolean deployHead);
    
    /**
     * Set a action number to the curren working action
     *
     * @param a8c action number string
     * @throws MAKException error occured while setting the action number
     */
    public void setActionNumber(String a8c) throws MAKException;
    
    /**
     * Gets the name of the remote source.
     * @return the name of the remote source.
     */
    public String getRemoteSourceName();

    /**
     * Gets the entity container for this entity.
     * 
     * @return the entity container for this entity.
     */
    public EntityContainer getEntityContainer();


    /**
     * Gets the text that is displayed in action log dialogs describing this entity.
     * 
     * @return the display name.
     */
    public String getDisplayName();
    
    /**
     * Deletes the local file and resource.
     * 
     * @param monitor progress monitor.
     * @param outputWriter target for textual message to user. 
     * @param ignoreSaveStateFailure whether a failure to save state is ignored.
     * 
     * @throws MAKException if an error occurs.
     */
    public void delete(IProgressMonitor monitor, ConsoleWriter outputWriter, boolean ignoreSaveStateFailure) throws MAKException;
    
    /**
     * Adds an observer of Entity events.
     * 
     * @param observer an observer to add.
     */
    public void addObserver(Observer observer);
    
    /**
     * Replace the edited resource with the latest deployed source.
     * 
     * @param monitor monitors progress.
     * @throws MAKException Thrown if an exception occurs during the reset or refresh of the resource.
     */
    public void replaceWithLatestDeployed(IProgressMonitor monitor) throws MAKException;
    
    /**
     * Get the lock information for this entity.
     * 
     * @return the lock information for this entity.
     * @throws MAKException Thrown if an exception occurs during the retrieval of the lock information.
     */
    public LockInfo getLockInfo() throws MAKException;
    
    /**
     * Returns whether or not this entity has been previously deployed to the MVX system.
     * 
     * @return whether or not this entity has been previously deployed to the MVX system.
     * @throws MAKException
     */
    public boolean hasBeenDeployed() throws MAKException;

    /**
     * Creates a file object (with action number and version) out of this entity.
     * 
     * @return a file object (with action number and version) out of this entity.
     * @throws MAKException
     */
    public FileObject getFileObject() throws MAKException;
    
    /**
     * Returns true if this entity is connected to an action number.
     * 
     * @return true if this entity is connected to an action number.
     * @throws MAKException thrown if failing to retrieve the action number.
     */
    public boolean isConnectedToAction() throws MAKException;
    
    /**
     * Returns the translation dependent name (e.g. M3 program name, object name, field name) of the entity.
     * 
     * @return the translation dependent name.
     * @throws MAKException 
     */
    public String getQualifiedName() throws MAKException;
    
    /**
     * Returns the package name (e.g. dotted path) of the entity.
     * 
     * @return the package name.
     * @throws MAKException
     */
    public String getPackage() throws MAKException;
    
    /**
     * Returns the location of the entity.
     * 
     * @return the location.
     * @throws MAKException
     */
    public String getLocation() throws MAKException;
    
    /**
     * Returns the deploy path applicable for this entity.
     * 
     * @return the deploy path.
     */
    public String getDeployPath();
    
    /**
     * Returns the current deploy comment.
     * 
     * @return the current deploy comment.
     */
    public String getCurrentDeployComment();

    /**
     * Returns true if the Entity have any market modifications.
     * 
     * @return true if the Entity have any market modifications.
     */
    public boolean hasMarketModifications();    
}
