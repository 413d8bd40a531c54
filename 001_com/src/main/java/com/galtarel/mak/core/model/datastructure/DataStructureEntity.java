/*
 * Represents a data structure whose local resource is an .xml file, with a companion .java source
 * in the source folder and a .class file in the binary folder. Both are found by swapping the
 * extension on the container-relative path. Deployment is allowed only when the xml exists, the
 * Java source/binary check passes and the class file is up to date. deployEntity queues the Java
 * files in a FileTransaction, copies them and writes the action log. Non-sandbox deploys also
 * notify team listeners, record dependencies, clean the sandbox and create an update notification.
 * MI metadata files are created on construction and on lock when LPD is enabled, and removed on
 * delete.
 */
package com.galtarel.mak.core.model.datastructure;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.mem.MEMManager;
import com.galtarel.mak.core.model.AbstractJavaEntity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileTransaction;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * A DataStructure entity is defined by a .xml file that describes the data structure
 * and a .java file that contains the class that defines a table/view.
 * The MAK resource is the .xml file.
 *
 *
 */
public final class DataStructureEntity extends AbstractJavaEntity {

    private static final Logger LOGGER = Logger.getLogger(DataStructureEntity.class);
    private static final String DISPLAY_NAME = "Data Structure";

    protected DataStructureEntity(EntityContainer parent, IFile file) {
        super(parent, file);
        // MI metadata is created only when LPD is on and the system is initialized;
        // createMIMetaDataXML also skips non-MI structures and logs instead of throwing, so
        // construction cannot fail here.
        if (LPD.isEnabled() && getMovexSystem().isInitialized()) {
            createMIMetaDataXML();
        }
    }


    /**
     * Checks if entity is deployable to sandbox.
     * 
     * TODO Fix this so we don't have to always return true
     *
     * @return true if deployable
     */
    @Override
    public boolean isSandboxDeployable() {
        return true;
    }


    /**
     * Checks if entity is deployable.
     *
     * @param toSandbox to sandbox if true
     * @return true if deployable
     */
    @Override
    public boolean isDeployable(boolean toSandbox) {
        // The checks short-circuit in order, so timestamps are compared only after the Java
        // source/binary check has passed.
        if (!getFileResource().exists()) {
            return false;
        }

        if (!isDeployableJavaSourceBinary()) {
            return false;
        }

        return checkTimeStamps();
    }

    /**
     * Gets the package name for data structure.
     * 
     * @return package name
     * @throws MAKException when unable to fetch source folder
     */
    @Override
    public String getPackage() throws MAKException {
        // The package is chosen by substring of the full source-folder path, with "market" tested
        // before "customer"; for example "/proj/src/market" gives mvx.app.ds.market, and a path
        // holding neither word gives mvx.app.ds.
        String path2Source = getSourceFolder().getFullPath().toPortableString();
        if (path2Source.indexOf("market") > 0) {
            return "mvx.app.ds.market";
        }
        if (path2Source.indexOf("customer") > 0) {
            return "mvx.app.ds.customer";
        } else {
            return "mvx.app.ds";
        }
    }

    /**
     * Gets the location of data structure.
     * 
     * @return location
     * @throws MAKException when unable to fetch source name
     */
    @Override
    public String getLocation() throws MAKException {
        return getRemoteSourceLocation("HFix");
    }

    /**
     * Looks up the class file by changing the xml's container-relative extension, e.g. "a/Foo.xml"
     * to "a/Foo.class", in the binary folder. A missing class file or an older one yields false
     * with a warning. A MAKException is logged and also yields false, so deployment is refused
     * rather than aborted.
     */
    private boolean checkTimeStamps() {
        try {
            IPath srcRelPath = getContainerRelativePath();
            IPath binRelPath = changeExtension(srcRelPath, "class");
            IResource binFileResource = getBinaryFolder().findMember(binRelPath);
            IResource srcFileResource = getFileResource();
            // findMember returns null when no resource exists at that path.
            if (binFileResource == null) {
                LOGGER.warn(new StringBuilder("Class file for Java file ").append(srcFileResource.getName())
                                                                         .append(" not found.")
                                                                         .toString());
                return false;
            }
            // Only the stale case falls through to the warning below, which prints both file
            // dates.
            if (isGeneratedFileUpToDate(srcFileResource, binFileResource)) {
                return true;
            }

            LOGGER.warn(new StringBuilder("Java file ").append(srcFileResource.getName())
                                                       .append(getFileDateString(srcFileResource))
                                                       .append(" is newer than class file ")
                                                       .append(binFileResource.getName())
                                                       .append(getFileDateString(binFileResource))
                                                       .append(".")
                                                       .toString());
            return false;
        } catch (MAKException e) {
            LOGGER.error("Error checking timestamps", e);
            return false;
        }
    }


    /**
     * Deletes the entity from local system.
     * 
     * @param monitor The progress monitor
     * @param console Console writer
     * @param releaseLock Indicates if lock should be released
     * @throws MAKException When unable to delete entity
     */
    @Override
    public void delete(final IProgressMonitor monitor, final ConsoleWriter console, final boolean releaseLock)
            throws MAKException {
        try {
            // The 3000 units are split into three 1000-unit steps: Java resources, the .java
            // source and, for simple projects only, the .class file.
            monitor.beginTask("Deleting", 3000);

            deleteLocalJavaResources(new SubProgressMonitor(monitor, 1000), console);

            // delete the java file
            IPath relativeSourceFilePath = changeExtension(getContainerRelativePath(), "java");
            // getLocalJavaSourceFile throws when the source is missing, which stops the rest of
            // the delete and surfaces as a wrapped MAKException.
            getLocalJavaSourceFile(relativeSourceFilePath).delete(true,
                    true,
                    new SubProgressMonitor(monitor, 1000));

            // If it's a simple project delete the class file
            if (getEntityContainer().getComponent().getProject().getProjectType().equals(Projects.SIMPLE)) {
                // The class path is derived from the .java path, so "a/Foo.java" becomes
                // "a/Foo.class" under the binary folder.
                IPath relativeClassFilePath = changeExtension(relativeSourceFilePath, "class");
                IFolder binFolder = getBinaryFolder();
                IFile localClassFile = getLocalClassFile(binFolder, relativeClassFilePath);
                localClassFile.delete(true, true, new SubProgressMonitor(monitor, 1000));
            }

            // remove from sandbox if applicable
            removeFromSandbox(console);

            // The lock is released only when asked, and then only if LPD is off or the entity has
            // never been deployed.
            if (releaseLock && (!LPD.isEnabled() || !hasBeenDeployed())) {
                unlockEntity();
            }
            // Remove MI metadata if MI
            if (getMovexSystem().isMIDataStructure(getFileResource().getLocation())) {
                deleteMI();
            }

        } catch (MAKException e) {
            // Both exception kinds are wrapped with the entity's file name, which comes from
            // toString.
            throw new MAKException(new StringBuilder("Failed to delete ").append(this).toString(), e);
        } catch (CoreException e) {
            throw new MAKException(new StringBuilder("Failed to delete ").append(this).toString(), e);
        } finally {
            monitor.done();
        }
    }

    /**
     * A failure is only logged, so a delete still completes when the MI metadata file cannot be
     * removed.
     */
    private void deleteMI() {
        try {
            MIFieldMetaData miMetadata = new MIFieldMetaData(getFileResource());
            miMetadata.delete();
        } catch (MAKException e) {
            LOGGER.error(new StringBuilder("Failed to remove MI metadata file for entity ").append(this).toString());
        }
    }

    protected void removeFromSandbox(final ConsoleWriter console) throws MAKException {
        // Uses the xml's container-relative path, whereas deployEntity passes the .java path.
        removeJavaResourcesFromSandbox(getContainerRelativePath(), getUserName(true), console);
    }


    @Override
    public String getDisplayName() {
        return DISPLAY_NAME;
    }

    @Override
    public String toString() {
        // Returns the xml file name; the error messages in this class rely on it.
        return getFileResource().getName();
    }

    @Override
    protected IPath getContainerRelativeJavaPath() throws MAKException {
        // Maps e.g. "a/Foo.xml" to "a/Foo.java".
        return getContainerRelativePath().removeFileExtension().addFileExtension("java");
    }

    @Override
    protected void deployEntity(final String comment, final boolean toSandbox, final boolean releaseLock,
            final IProgressMonitor monitor, final ConsoleWriter console) throws MAKException {
        try {
            int scale = 1000;
            // Progress is counted in 1000-unit steps: Java file deployment, action log update and
            // the final unlock step.
            monitor.beginTask("", scale * 3);

            FileTransaction dt = new FileTransaction(monitor, console);

            ActionLogEntries entries = getActionLogEntries(toSandbox);

            // the container relative path for the .java file
            IPath relativeSourceFilePath = changeExtension(getContainerRelativePath(), "java");

            // deployJavaFiles registers its work in the transaction and adds entries to the action
            // log. The copy happens only when executeCopy runs below.
            deployJavaFiles(dt,
                            entries,
                            relativeSourceFilePath,
                            toSandbox,
                            comment,
                            new SubProgressMonitor(monitor, scale));

            if (!toSandbox) {
                // Team listeners are told about a real deploy before the files are copied.
                TeamListeners.entityDeployed(this, new SubProgressMonitor(monitor, scale * 3));
            }

            // copy files
            dt.executeCopy();
            Profiler.trace("Files copied to deploy paths");

            // write to action log
            monitor.subTask("Updating action log");
            // The action log is written only after the copy has succeeded, because a failed copy
            // throws first.
            updateActionLog(entries);
            monitor.worked(scale);

            if (!toSandbox) {
                MovexSystem system = getMovexSystem();

                monitor.subTask("Updating dependency info");
                // Records dependency info under the action log ID, the container type name and
                // this entity's file object.
                system.connect(getActionNumber().getActionLogIDString(),
                                     getEntityContainer().getTypeName(),
                                     getFileObject());

                monitor.subTask("Cleaning sandbox");
                // After a real deploy the user's sandbox copy of the Java resources is no longer
                // needed, so it is removed.
                removeJavaResourcesFromSandbox(relativeSourceFilePath, getUserName(true), console);

                monitor.subTask("Creating LCM/MEM notification");
                MEMManager.createUpdateNotification(system);
            }

            // unlock
            if (releaseLock) {
                monitor.subTask("Unlocking");
                unlock();
            }

            monitor.worked(scale);

        } catch (MAKException e) {
            // Any MAKException along the way aborts the remaining steps and is rewrapped with the
            // entity name.
            throw new MAKException(new StringBuilder("Failed to deploy Data Structure ").append(this).toString(), e);
        }
    }


    @Override
    public FileObject getFileObject() throws MAKException {
        // Built from the component name, the xml's container-relative path and its full workspace
        // path.
        return new JavaFileObject(getComponent().getName(),
                getContainerRelativePath(),
                getFileResource().getFullPath());
    }

    @Override
    protected IFile getLocalJavaSourceFile(final IPath relativeSourceFilePath) throws MAKException {
        // Accepts only an existing file resource at that path. A folder or a missing member leads
        // to a MAKException naming the path and the source folder.
        IResource sourceFile = getSourceFolder().findMember(relativeSourceFilePath);
        if (sourceFile != null && sourceFile.exists() && sourceFile.getType() == IResource.FILE) {
            return (IFile) sourceFile;
        }
        throw new MAKException(new StringBuilder("Could not find file ").append(relativeSourceFilePath.toOSString())
                .append(" in folder ")
                .append(getSourceFolder().toString())
                .toString());
    }

    @Override
    protected void replaceLocal(IPath replacement, IProgressMonitor monitor) throws MAKException {
        ((DataStructureEntityContainer) getEntityContainer()).setXMLFileContent(replacement, getFileResource(), monitor);
    }

    /**
     * Lock the file, Create the MI meta data xml if not exists and
     * the datastructure is a MI datastructure
     * 
     * @throws MAKException
     */
    @Override
    public void lock() throws MAKException {
        // The entity is locked before any metadata is written, so a lock failure throws and
        // creates no files.
        lockEntity();

        if (LPD.isEnabled() && getMovexSystem().isMIDataStructure(getFileResource().getLocation())) {
            createMIMetaDataXML();
        }

    }
    
    /**
     * Create the MI meta data xml if not exists and
     * the datastructure is a MI datastructure
     */
    public void createMIMetaDataXML () {
        // create MI meta files if needed
        if (getMovexSystem().isMIDataStructure(getFileResource().getLocation())) {
            // Transaction metadata is saved only when missing. Field metadata is loaded and then
            // saved, also only when missing, so existing metadata files are never overwritten.
            IFile dsFile = getFileResource();
            
            try {
                // MI transaction
                MITransMetaData metaData = new MITransMetaData(dsFile, getProject());
                if (!metaData.exists()) {
                    metaData.save();
                }
                
                // MI ds field info
                MIFieldMetaData dsMetaData = new MIFieldMetaData(dsFile, getProject());
                if (!dsMetaData.exists()) {
                    dsMetaData.load();
                    dsMetaData.save();
                }
            } catch (MAKException e) {
                // Failures are logged, not thrown, so callers such as the constructor and lock
                // continue.
                LOGGER.error(new StringBuilder("Error creating MI metadata files for ")
                    .append(dsFile)
                    .toString(), e);
            }
            
            try {
                // The refresh runs even when metadata creation failed; a refresh error is only
                // logged.
                dsFile.refreshLocal(IResource.DEPTH_ONE, new NullProgressMonitor());
            } catch (CoreException ce) {
                LOGGER.error(new StringBuilder("Error refreshing file stucture at creating MI metadata files for ")
                .append(dsFile)
                .toString(), ce);
            }

        }

    }

    @Override
    public void unlock() throws MAKException {
        unlockEntity();
    }

    /**
     * Data Structure never has market modifications.
     */
    @Override
    public boolean hasMarketModifications() {
        return false;
    }
}
