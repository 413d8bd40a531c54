/*
 * Gives Java-backed entities their shared steps: finding the newest deployed copy of the source on
 * the server, checking that a compiled class exists in the binary folder, deleting local sources
 * and class files, and deploying sources through a file transaction. Subclasses supply
 * getContainerRelativeJavaPath, which both the binary check and the deployed-source lookup use as
 * their key. A deployment first queues copies into a FileTransaction, then runs them, then writes
 * the action log. Only deployments that do not target the sandbox also notify team listeners,
 * record A/N dependency, clean the sandbox and create an update notification.
 */
package com.galtarel.mak.core.model;

import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.mem.MEMManager;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileTransaction;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Super class for java-based entities.
 */
public abstract class AbstractJavaEntity extends AbstractEntity {
    private static final Logger LOGGER = Logger.getLogger(AbstractJavaEntity.class);

    protected AbstractJavaEntity(EntityContainer parent, IFile file) {
        super(parent, file, true);
    }

    @Override
    protected final IPath getLatestDeployed() throws MAKException {
        // Final, so every Java entity resolves its deployed version through the HFix/VFix lookup
        // below.
        return getLatestDeployedJavaSource();
    }

    /**
     * Returns true only when the source file exists and its compiled counterpart is found in the
     * binary folder. A MAKException or CoreException is logged and reported as false, so callers
     * cannot tell an error from a missing build.
     */
    protected final boolean isDeployableJavaSourceBinary() {
        try {
            if (!getFileResource().exists()) {
                return false;
            }

            IPath srcRelPath = getContainerRelativeJavaPath();
            // The class file is looked up under the same relative path, with the extension swapped
            // to class.
            IPath binRelPath = changeExtension(srcRelPath, "class");

            IFolder binFolder = getBinaryFolder();
            // The folder is refreshed first because findMember only sees resources the workspace
            // already knows about, so a class file written by an outside build would otherwise be
            // missed.
            binFolder.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
            IResource binFileResource = binFolder.findMember(binRelPath);
            if (binFileResource == null) {
                return false; // no binary built
            }
            return true;
        } catch (MAKException e) {
            LOGGER.error("Error while checking if java source has been built and is ready to deploy for " + getFileResource(), e);
        } catch (CoreException e) {
            LOGGER.error("Error while checking if java source has been built and is ready to deploy for " + getFileResource(), e);
        }
        return false;
    }

    /**
     * get latest deployed version of the java source in the Movex application
     * server. May return null if not found.
     *
     * @return latest deployed version of the java source in the Movex
     *         application server. May return null if not found.
     * @throws MAKException
     */
    protected final IPath getLatestDeployedJavaSource() throws MAKException {
        try {
            // The HFix location is tried first. VFix is the fallback when HFix gives null or a
            // path with no file on disk. If neither exists, the method returns null rather than
            // throwing.
            IPath relativePath = getContainerRelativeJavaPath();

            MovexSystem movexSystem = getMovexSystem();
            IPath latestDeployed = movexSystem.getJavaSourceFromHFix(getComponent().getName(), relativePath);
            if (latestDeployed == null || !latestDeployed.toFile().exists()) {
                latestDeployed = movexSystem.getJavaSourceFromVFix(getComponent().getName(), relativePath);
            }
            if (latestDeployed == null || !latestDeployed.toFile().exists()) {
                return null;
            }
            return latestDeployed;
        } catch (MAKException e) {
            throw new MAKException("Failed to get the latest deployed java source", e);
        }
    }

    /**
     * Get path relative to the component project root pointing to the
     * corresponding java resource.
     *
     * @return path relative to the component project root pointing to the
     *         corresponding java resource.
     * @throws MAKException
     */
    protected abstract IPath getContainerRelativeJavaPath() throws MAKException;

    /**
     * Returns the translation dependent name of a java item (e.g.
     * mvx.pd.isp.dataset.Item)
     *
     * @return the translation dependent name of a java item.
     * @throws MAKException
     */
    @Override
    public final String getQualifiedName() throws MAKException {
        // Drops the extension and turns slashes into dots, so mvx/pd/isp/dataset/Item.java becomes
        // mvx.pd.isp.dataset.Item. It uses getContainerRelativePath, not the Java-specific path.
        return getContainerRelativePath().removeFileExtension().toString().replaceAll("/", "\\.");
    }

    protected final void refreshBinFolder(IProgressMonitor monitor) {
        IContainer binFolder = getEntityContainer().getComponent().getComponentProject().getFolder("bin");
        // Refreshes only when the bin folder is out of sync. A failed refresh is logged as a
        // warning and not rethrown, so callers carry on with the workspace view they already had.
        if (!binFolder.isSynchronized(IResource.DEPTH_INFINITE)) {
            try {
                binFolder.refreshLocal(IResource.DEPTH_INFINITE, monitor);
            } catch (CoreException e) {
                LOGGER.warn("Workspace resource " + binFolder + " was out of sync with the filessystem and could not be refreshed", e);
            }
        }
    }

    protected final void deleteLocalJavaResources(IProgressMonitor monitor, ConsoleWriter console) throws MAKException {
        try {
            // Of the 2000 units, 1000 go to deleting the local resource. The other 1000 are only
            // reported when the project type is SIMPLE, since only then are binaries deleted.
            monitor.beginTask("Deleting local java resources", 2000);
            deleteLocalResource(new SubProgressMonitor(monitor, 1000), console);

            if (getEntityContainer().getComponent().getProject().getProjectType().equals(Projects.SIMPLE)) {
                deleteBinaries(new SubProgressMonitor(monitor, 1000));
            }
        } catch (MAKException e) {
            throw new MAKException("Failed to delete Java related files for " + toString(), e);
        } finally {
            monitor.done();
        }
    }

    private void deleteBinaries(IProgressMonitor monitor) throws MAKException {
        monitor.beginTask("Deleting class files", 2000);
        deleteClassFiles(new SubProgressMonitor(monitor, 1000));
    }

    private void deleteClassFiles(IProgressMonitor monitor) throws MAKException {
        try {
            // The class file is found from getContainerRelativePath, not from
            // getContainerRelativeJavaPath as in the binary check.
            IPath classPath = changeExtension(getContainerRelativePath(), "class");

            deleteFile(getBinaryFolder().findMember(classPath), monitor);

        } catch (MAKException e) {
            throw new MAKException("Failed to delete class file(s) for " + toString(), e);
        } catch (CoreException e) {
            throw new MAKException("Failed to delete class file(s) for " + toString(), e);
        } finally {
            monitor.done();
        }
    }

    protected final void deployJavaFiles(String comment, boolean toSandbox, IProgressMonitor monitor, ConsoleWriter consoleWriter) throws MAKException {
        try {
            // The 3000 units cover three stages of 1000 each: queuing the copies, running them,
            // and the follow-up updates.
            monitor.beginTask("", 3000);

            // Collects the copy operations so that they all run together at executeCopy.
            FileTransaction dt = new FileTransaction(monitor, consoleWriter);
            // These entries depend on toSandbox, are filled by the overload below, and are written
            // only after the copy has run.
            ActionLogEntries entries = getActionLogEntries(toSandbox);
            IPath relativeSourceFilePath = getContainerRelativePath();
            deployJavaFiles(dt, entries, relativeSourceFilePath, toSandbox, comment, new SubProgressMonitor(monitor, 1000));

            if (!toSandbox) {
                // Listeners are told about the deployment before the queued copies are executed.
                TeamListeners.entityDeployed(this, new SubProgressMonitor(monitor, 3000));
            }

            dt.executeCopy();
            monitor.worked(1000);

            monitor.subTask("Updating action log");
            // This is reached only if executeCopy returns normally, so a failed copy leaves the
            // action log untouched.
            updateActionLog(entries);

            if (!toSandbox) {
                MovexSystem movexSystem = getMovexSystem();
                monitor.subTask("Updating A/N dependency info");
                // Links the entity's file object to its action number and container type, to
                // record A/N dependency.
                movexSystem.connect(getActionNumber().getActionLogIDString(), getEntityContainer().getTypeName(), getFileObject());
                monitor.subTask("Cleaning sandbox");
                // After a real deployment, the entity's Java resources are removed from the
                // sandbox of the user returned by getUserName(true).
                removeJavaResourcesFromSandbox(relativeSourceFilePath, getUserName(true), consoleWriter);

                Profiler.trace("Files removed from sandbox");
                monitor.subTask("Creating LCM/MEM notification");
                MEMManager.createUpdateNotification(getMovexSystem());
                Profiler.trace("LCM/MEM notification created");
            }
            monitor.worked(1000);
        } catch (MAKException e) {
            throw new MAKException("Failed to deploy java files", e);
        } finally {
            monitor.done();
        }
    }

    @Override
    protected boolean isLockRequiredToSetAN() {
        // Java entities must always hold a lock before their action number can be set.
        return true;
    }
}
