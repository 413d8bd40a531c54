package com.galtarel.mak.core.model.viewdefinition;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.actionlog.ActionLogException;
import com.galtarel.mak.core.mem.MEMManager;
import com.galtarel.mak.core.model.AbstractEntity;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.ViewDefFileObject;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.core.util.CompilationVerifier;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileTransaction;
import com.galtarel.mak.core.util.FileTransactionException;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * An entity that represents a view definition in MOVEX.
 *
 * @see AbstractEntity
 * @see EntityContainer
 */
final public class ViewDefinitionEntity extends AbstractEntity
{

    /** Log4j logger for this class. */
    private static final Logger LOGGER = Logger.getLogger(ViewDefinitionEntity.class);

    /** String shown on object in user interface. */
    private static final String DISPLAY_NAME = "View Definition";

    /** Indicates if entity has original market modifications. */
    private Boolean m_marketModifications;

    /** The Eclipse {@link IFile} representing the class file. */
    private IFile m_classFile;

    /**
     * Main constructor.
     * 
     * @param parent
     *            the {@linkplain EntityContainer} this entity belongs to.
     * @param entityResource
     *            the eclipse {@link IResource} representing the entity on disk.
     */
    protected ViewDefinitionEntity(final EntityContainer parent, final IFile entityResource)
    {
        super(parent, entityResource, true);
    }

    // ------------------- Inherited from AbstractEntity ---------------------

    @Override
    public boolean isSandboxDeployable()
    {
        return true;
    }

    @Override
    public boolean isDeployable(final boolean toSandbox)
    {
        // The checks short-circuit in this order. Once one fails, the later ones are not run and
        // do not log. checkTimeStamps relies on checkJava and checkClass having passed first.
        boolean isDeployable = true;

        // Check for missing XML file
        isDeployable = isDeployable && checkSrc(toSandbox);

        // Check for missing java file
        isDeployable = isDeployable && checkJava();

        // Check for missing class file
        isDeployable = isDeployable && checkClass();

        // Check for up-to-date class and java file
        isDeployable = isDeployable && checkTimeStamps();

        return isDeployable;
    }

    @Override
    public String getPackage() throws MAKException
    {
        String pack = "mvx.dsp.obj";
        // The package is mvx.dsp.obj, or mvx.dsp.obj.market when the entity has market
        // modifications.
        if (hasMarketModifications())
        {
            pack = pack.concat(".market");
        }
        return pack;
    }

    /**
     * Returns the fix level (HFix, VFix, TFix or base) of the java source deploy path.
     */

    @Override
    public String getLocation() throws MAKException
    {
        final String path2Source = getDeployJavaSourcePath("").toPortableString();
        // The checks run in the order HFix, VFix, TFix. A path containing more than one marker
        // reports the first in that order. A path with none reports base.
        if (path2Source.indexOf("HFix") > 0)
        {
            return "HFix";
        }
        if (path2Source.indexOf("VFix") > 0)
        {
            return "VFix";
        }
        if (path2Source.indexOf("TFix") > 0)
        {
            return "TFix";
        }
        return "base";
    }

    /**
     * Compares time stamps for the generated Java file and the Class file.
     * 
     * @return <code>true</code> if time stamps does not differs, <code>false</code> otherwise
     */
    private boolean checkTimeStamps()
    {
        try
        {
            final IResource mvxFile = getFileResource();
            final IPath classRelPath =
                getMovexSystem().getViewDefPackages().append(
                    getContainerRelativePath().removeFileExtension().lastSegment() + "DSP").addFileExtension("class");
            final IFolder binFolder = getBinaryFolder();
            final IResource binFileResource = binFolder.findMember(classRelPath);
            if (binFileResource == null)
            {
                // Should be caught by check class
                return false;
            }
            final IPath srcRelPath = changeExtension(classRelPath, "java");
            final IFolder srcFolder = getSourceFolder();
            final IResource srcFileResource = srcFolder.findMember(srcRelPath);

            // Both comparisons go source to generated: the view definition file against the .java,
            // then the .java against the .class. Either generated file being older makes the
            // entity undeployable.
            if (!isGeneratedFileUpToDate(mvxFile, srcFileResource))
            {
                LOGGER.warn("ViewDef source file " + mvxFile.getName() + getFileDateString(mvxFile)
                    + " is newer than the java file " + srcFileResource.getName() + getFileDateString(srcFileResource)
                    + ". See Error Log for more info");
                return false;
            }

            if (!isGeneratedFileUpToDate(srcFileResource, binFileResource))
            {
                LOGGER.warn("Java file " + srcFileResource.getName() + getFileDateString(srcFileResource)
                    + " is newer than the class file " + binFileResource.getName() + getFileDateString(binFileResource)
                    + ". See Error Log for more info");
                return false;
            }

            return true;
        }
        catch (final MAKException e)
        {
            LOGGER.error("Error checking timestamp for " + this, e);
            return false;
        }
    }

    /**
     * Checks for missing XML file.
     * 
     * @return <code>true</code> if no missing file was detected, <code>false</code> otherwise
     */
    private boolean checkSrc(final boolean toSandbox)
    {
        final IFile mvxFile = getFileResource();

        // The entity file itself must exist whether or not XML is deployed.
        if (!mvxFile.exists())
        {
            return false;
        }

        // The XML file is required only if at least one UI site has an XML deploy path for this
        // target.
        if (!isXmlDeployment(toSandbox))
        {
            // No UI site deploys the XML file, so it is not required
            return true;
        }

        // The XML file sits next to the entity file under the same base name with the xml
        // extension.
        final IFile xmlFile = mvxFile.getParent().getFile(changeExtension(new Path(mvxFile.getName()), "xml"));
        if (!xmlFile.exists())
        {
            LOGGER.error(xmlFile.getLocation().toOSString() + " was not found");
            return false;
        }

        return true;
    }

    private boolean isXmlDeployment(final boolean toSandbox)
    {
        final MovexSystem movexSystem = getMovexSystem();
        final String cmpName = getComponent().getName();
        String userName;
        if (toSandbox)
        {
            userName = MAKPreferences.getUser();
        }
        else
        {
            userName = null;
        }

        final MovexUISiteList uiSites = movexSystem.getMovexUISites();
        for (final Iterator<MovexUISite> iter = uiSites.iterator(); iter.hasNext();)
        {
            final MovexUISite site = iter.next();

            try
            {
                // The file name passed here only matters through the path it yields. The result
                // depends solely on whether that path is empty. The first site with a non-empty
                // path makes XML deployment required. A site that throws is logged and skipped.
                final IPath dest = site.getViewDefDeployPath("XXX000.xml", movexSystem, cmpName, userName);
                if (dest.isEmpty())
                {
                    continue;
                }

                return true;
            }
            catch (final MAKException e)
            {
                LOGGER.error("Failed to check for viewdef xml deploy path", e);
            }
        }

        return false;
    }

    /**
     * Checks for missing Java file.
     * 
     * @return <code>true</code> if no missing file was detected, <code>false</code> otherwise
     */
    private boolean checkJava()
    {
        try
        {
            // The generated class is named after the entity file's base name plus DSP. For
            // example, ABC.ext becomes ABCDSP.class, and ABCDSP.java is its source.
            final IPath relPath =
                new Path(getContainerRelativePath().removeFileExtension().lastSegment() + "DSP").addFileExtension("class");
            final IPath javaRelPath = changeExtension(relPath, "java");

            final IFolder srcJavaFolder = getSourceFolder();
            final MovexSystem movexSystem = getMovexSystem();
            final IPath viewDefPath = movexSystem.getViewDefPackages();
            final IPath srcObjFolder = srcJavaFolder.getRawLocation().append(viewDefPath);
            final IPath srcJavaFile = srcObjFolder.append(javaRelPath);

            // This checks the file on disk through the raw location, not the workspace resource
            // tree. A generated file the workspace has not yet refreshed still counts as present.
            return srcJavaFile.toFile().exists();
        }
        catch (final MAKException e)
        {
            LOGGER.error("Error while checking if java file exists for " + this, e);
            return false;
        }
    }

    /**
     * Checks for missing Class file.
     * 
     * @return <code>true</code> if no missing file was detected, <code>false</code> otherwise
     */
    private boolean checkClass()
    {
        try
        {
            IPath relPath = new Path(getContainerRelativePath().removeFileExtension().lastSegment() + "DSP");
            final IPath binRelPath = relPath.addFileExtension("class");

            final IFolder srcBinFolder = getBinaryFolder();
            final MovexSystem movexSystem = getMovexSystem();
            final IPath viewDefPath = movexSystem.getViewDefPackages();
            final IPath srcObjFolder = srcBinFolder.getRawLocation().append(viewDefPath);
            final IPath srcBinFile = srcObjFolder.append(binRelPath);

            return srcBinFile.toFile().exists();
        }
        catch (final MAKException e)
        {
            LOGGER.error("Error while checking if class file exists for " + this, e);
            return false;
        }
    }

    @Override
    protected void deployEntity(final String comment, final boolean toSandbox, final boolean releaseLock,
        final IProgressMonitor monitor, final ConsoleWriter console) throws MAKException
    {
        try
        {
            final int scale = 1000;
            monitor.beginTask("", 3 * scale);

            // Create the transaction object for the deployment
            final FileTransaction tr = new FileTransaction(monitor, console);

            // Prepare the action log entries
            monitor.subTask("Gathering deployment locations");
            final ActionLogEntries entries = getActionLogEntries(toSandbox);
            String userName = getUserName(toSandbox);
            addSrcDeployPaths(tr, entries, userName, comment, toSandbox);

            // Add java files to transaction
            if (!toSandbox)
            {
                addJavaDeploymentPaths(tr, entries, comment, userName, toSandbox);
            }

            // Add the class files to the transaction
            addClassDeploymentPaths(tr, entries, comment, userName, toSandbox);

            if (!toSandbox)
            {
                TeamListeners.entityDeployed(this, new SubProgressMonitor(monitor, scale * 3));
            }

            // Copy the files in the transaction
            monitor.subTask("Copying");
            // All paths are gathered into the transaction before anything is copied. The copy
            // happens first, so action log entries are written only after it returns without an
            // exception.
            tr.executeCopy();
            Profiler.trace("Files copied to deploy paths");
            monitor.worked(scale);

            // Write the entries to the action log file
            monitor.subTask("Updating action log");
            // Action log entries are written only after the copy succeeds. If the copy throws, the
            // log is left untouched.
            updateActionLog(entries);
            monitor.worked(scale);

            // Store dependency info if we are deploying to the release area
            if (!toSandbox)
            {
                monitor.subTask("Updating A/N dependency info");
                // The remaining release steps run after the action log update. They record the A/N
                // dependency, clear this user's sandbox copies, and create the LCM/MEM
                // notification.
                getMovexSystem().connect(getActionNumber().getActionLogIDString(), getEntityContainer().getTypeName(),
                    getFileObject());

                monitor.subTask("Cleaning sandbox");

                final IPath dspPath = new Path(getFileResource().getLocation().removeFileExtension().lastSegment() + "DSP");
                final IPath relFilePath = getMovexSystem().getViewDefPackages().append(dspPath).addFileExtension("class");
                // The sandbox is located with the sandbox user name, even though this deploy went
                // to the release paths.
                removeJavaResourcesFromSandbox(relFilePath, getUserName(true), console);
                cleanViewDefSandbox(getResourceName(), console);
                Profiler.trace("Sandbox cleaned");

                monitor.subTask("Creating LCM/MEM notification");
                MEMManager.createUpdateNotification(getMovexSystem());
            }

            // Release the lock
            if (releaseLock)
            {
                monitor.subTask("Unlocking");
                unlock();
            }

            monitor.worked(scale);
        }
        catch (final FileTransactionException e)
        {
            throw new MAKException("Failed to deploy " + this, e);
        }
        catch (final ActionLogException e)
        {
            throw new MAKException("Failed to deploy " + this, e);
        }
        catch (final MAKException e)
        {
            // Every failure is rewrapped with this entity's name. The finally block still closes
            // the monitor.
            throw new MAKException("Failed to deploy " + this, e);
        }
        finally
        {
            monitor.done();
        }
    }

    @Override
    public FileObject getFileObject() throws MAKException
    {
        return new ViewDefFileObject(getComponent().getName(), getFileResource().getFullPath());
    }

    /**
     * Removes the deposited view definition files from the sandbox.
     * 
     * @param viewDefName
     *            the name of the view definition, used in error messages
     */
    private void cleanViewDefSandbox(final String viewDefName, final ConsoleWriter console)
    {
        final MovexUISiteList uiSites = getMovexSystem().getMovexUISites();
        final String component = getComponent().getName();
        final MovexSystem system = getMovexSystem();
        final IFile mvxFile = getFileResource();
        final IFile xmlFile = mvxFile.getParent().getFile(changeExtension(new Path(mvxFile.getName()), "xml"));
        final List<IPath> filesToRemove = new ArrayList<IPath>();

        // Find all sandboxes where the required files have been deposited
        for (final Iterator<MovexUISite> iter = uiSites.iterator(); iter.hasNext();)
        {
            final MovexUISite site = iter.next();
            try
            {

                // Both lookups use the sandbox user name. Only paths that are non-empty and exist
                // on disk are collected.
                IPath mexPath = site.getViewDefDeployPath(mvxFile.getName(), system, component, getUserName(true));
                if (!mexPath.isEmpty() && mexPath.toFile().exists())
                {
                    filesToRemove.add(mexPath);
                }

                IPath mnePath = site.getViewDefDeployPath(xmlFile.getName(), system, component, getUserName(true));
                // This skips the XML path when a site resolves it to the same path as the main
                // file, so the same path is never listed twice.
                if (!mnePath.isEmpty() && mnePath.toFile().exists() && !mnePath.equals(mexPath))
                {
                    filesToRemove.add(mnePath);
                }
            }
            catch (final MAKException e)
            {
                LOGGER.error("Failed to clean sandbox for " + viewDefName, e);
            }
        }

        removeSandboxFiles(console, filesToRemove);
    }

    private void removeSandboxFiles(final ConsoleWriter console, final List<IPath> filesToRemove)
    {
        for (int i = 0; i < filesToRemove.size(); i++)
        {
            // Delete the paths in the list
            File fileToRemove = filesToRemove.get(i).toFile();
            // This header is printed once for each path, right before its single result line.
            console.info("Removing from sandbox:");

            // Delete the file, then each parent folder until one cannot be deleted
            for (File file = fileToRemove; file.delete(); file = file.getParentFile())
            {
            }

            // Only the file itself decides OK or FAILED. The loop above also stops at the first
            // parent folder that cannot be deleted, which is normal for a folder that still holds
            // other files, so that stop is not reported.
            if (fileToRemove.exists())
            {
                console.warning(fileToRemove + " - FAILED");
            }
            else
            {
                console.info(fileToRemove + " - OK");
            }
        }
    }

    @Override
    public void delete(final IProgressMonitor monitor, final ConsoleWriter console, final boolean releaseLock)
        throws MAKException
    {
        try
        {
            final int scale = 1000;
            // Four of the six units are handed to sub-monitors. The finally block completes the
            // rest.
            monitor.beginTask("Deleting", 6 * scale);
            deleteLocalResource(new SubProgressMonitor(monitor, scale), console);

            final IFolder resourceFolder = (IFolder) getFileResource().getParent();
            deleteLocalXML(resourceFolder, new SubProgressMonitor(monitor, scale));

            // Should also delete generated .java and .class files
            final IPath dspPath = new Path(getFileResource().getLocation().removeFileExtension().lastSegment() + "DSP");
            final IPath viewDefPath = getMovexSystem().getViewDefPackages();
            deleteFiles(resourceFolder, dspPath, viewDefPath, new SubProgressMonitor(monitor, scale));

            final IPath relativeJavaFilePath = viewDefPath.append(dspPath).addFileExtension("class");
            cleanSandbox(relativeJavaFilePath, new SubProgressMonitor(monitor, scale), console);

            if (releaseLock)
            {
                // The lock is kept only when LPD.isEnabled() and hasBeenDeployed() are both true.
                // In every other case it is released when asked.
                if (!LPD.isEnabled() || !hasBeenDeployed())
                {
                    unlock();
                }
            }
        }
        catch (final MAKException e)
        {
            throw new MAKException("Failed to delete ViewDef entity " + this, e);
        }
        finally
        {
            monitor.done();
        }
    }

    private void deleteFiles(final IFolder resourceFolder, final IPath dspPath, final IPath viewDefPath,
        final IProgressMonitor monitor) throws MAKException
    {
        try
        {
            // Generated files are removed from every project that uses the ViewDefinition folder,
            // not only from this entity's project.
            final IFolder linkedFolder = resourceFolder.getProject().getFolder("ViewDefinition");
            final IProject[] projects = listUsedByProjects(linkedFolder);

            int scale = 1000;
            // Each project is given two units of scale, one for the .java file and one for the
            // .class file. A missing folder still reports its unit, so the total stays consistent.
            monitor.beginTask("", projects.length * scale * 2);
            IFolder sourceFolder;
            for (int i = 0; i < projects.length; i++)
            {
                // The member found here is cast to IFolder. The java file is looked up under src
                // and the class file under bin, each followed by the view definition packages.
                sourceFolder = (IFolder) projects[i].findMember(new Path("src").append(viewDefPath));
                if (sourceFolder != null)
                {
                    deleteFile(sourceFolder.findMember(dspPath.addFileExtension("java")), new SubProgressMonitor(monitor,
                        scale));
                }
                else
                {
                    monitor.worked(scale);
                }

                IFolder classFolder = (IFolder) projects[i].findMember(new Path("bin").append(viewDefPath));
                if (classFolder != null)
                {
                    deleteFile(classFolder.findMember(dspPath.addFileExtension("class")), new SubProgressMonitor(monitor,
                        scale));
                }
                else
                {
                    monitor.worked(scale);
                }
            }
        }
        catch (final CoreException e)
        {
            throw new MAKException("Failed to delete viewdef files", e);
        }
        finally
        {
            monitor.done();
        }
    }

    private void cleanSandbox(final IPath relativeJavaFilePath, final IProgressMonitor monitor, final ConsoleWriter console)
    {
        try
        {
            monitor.beginTask("", 2);
            // The Java resources are removed before the view definition files. Each step reports
            // one of the two units.
            removeJavaResourcesFromSandbox(relativeJavaFilePath, getUserName(true), console);
            monitor.worked(1);
            cleanViewDefSandbox(getResourceName(), console);
            monitor.worked(1);
        }
        finally
        {
            monitor.done();
        }
    }

    private void deleteLocalXML(final IFolder resourceFolder, final IProgressMonitor monitor) throws MAKException
    {
        try
        {
            // The XML file is found by the entity file's base name with the xml extension.
            final String xmlname = changeExtension(getFileResource().getLocation(), "xml").lastSegment();
            deleteFile(resourceFolder.findMember(xmlname), monitor);
        }
        catch (final CoreException e)
        {
            throw new MAKException("Failed to delte " + resourceFolder, e);
        }
    }

    /**
     * Adds the <code>.xml</code> file of the view definition to the deployment for each UI site and to the Actionlog
     * Entries.
     * 
     * @param tr
     *            the deploy {@linkplain FileTransaction} to add paths to
     * @param entries
     *            the {@linkplain ActionLogEntries} to add entries to. If <code>null</code> the log entries will not be
     *            created and updated, i.e. this is a private build.
     */
    private void addSrcDeployPaths(final FileTransaction tr, final ActionLogEntries entries, final String userName,
        final String comment, final boolean toSandbox)
    {
        // Get the path of the resource file
        final IFile mainResource = getFileResource();
        final String name = mainResource.getLocation().removeFileExtension().lastSegment();
        IFile xmlFile = mainResource.getParent().getFile(new Path(name).addFileExtension("xml"));

        final MovexUISiteList uiSites = getMovexSystem().getMovexUISites();
        for (final Iterator<MovexUISite> iter = uiSites.iterator(); iter.hasNext();)
        {
            final MovexUISite site = iter.next();

            if (xmlFile != null)
            {
                if (deployToSite(tr, xmlFile.getLocation(), site, userName, toSandbox))
                {
                    // An action log entry is added only on release and only for a master site.
                    // Sandbox deploys never log.
                    if (matchesLoggingCriteria(site, toSandbox))
                    {
                        addToEntries(entries, xmlFile.getName(), userName, comment);
                    }
                }
            }
        }
    }

    /**
     * Creates a new transaction for the given file and its deployment in the given site.
     * 
     * @param tr
     *            the {@linkplain FileTransaction} to add transaction to.
     * @param src
     *            source file to transact.
     * @param site
     *            {@linkplain MovexUISite} site to add.
     * @return <code>true</code> if a transaction was added, <code>false</code> otherwise
     */
    private boolean deployToSite(final FileTransaction tr, final IPath src, final MovexUISite site, final String userName,
        final boolean toSandbox)
    {
        // A missing source file adds no transaction and reports false without logging.
        if (src.toFile().exists())
        {
            try
            {
                IPath dest;
                if (toSandbox)
                {
                    // Sandbox destinations include the user name. On release the name is passed as
                    // null.
                    dest = site.getViewDefDeployPath(src.lastSegment(), getMovexSystem(), getComponent().getName(), userName);
                }
                else
                {
                    // On release path remove username
                    dest = site.getViewDefDeployPath(src.lastSegment(), getMovexSystem(), getComponent().getName(), null);
                }

                // An empty destination means this site takes no file for this kind of build, so no
                // transaction is added.
                if (dest.isEmpty())
                {
                    // File will not be deployed on this build
                    return false;
                }

                // Add the transaction
                final IPath backupPath =
                    getMovexSystem().getMakHomeBackupPath().append(
                        dest.removeFirstSegments(dest.segmentCount() - 4));
                // A backup is taken only for a release deploy to the master site. Sandbox deploys
                // and other sites copy with no backup.
                if (!toSandbox && site.isMaster())
                {
                    tr.addTransaction(src, dest, backupPath, site.isMaster());
                }
                else
                {
                    tr.addTransaction(src, dest, null, site.isMaster());
                }
                return true;
            }
            catch (final MAKException e)
            {
                LOGGER.error("Failed to deploy " + src, e);
                return false;
            }
        }

        return false;
    }

    private boolean matchesLoggingCriteria(final MovexUISite site, final boolean toSandbox)
    {
        // The result is true only when the site is the master and the deploy goes to release.
        if (site.isMaster() && !toSandbox)
        {
            return true;
        }

        return false;
    }

    /**
     * Adds a new entry to the {@linkplain ActionLogEntries}.
     * 
     * @param entries
     *            {@linkplain ActionLogEntries} to add into.
     * @param fileName
     *            name of the file to log.
     * @param comment
     *            the action log comment
     */
    private void addToEntries(final ActionLogEntries entries, final String fileName, final String userName,
        final String comment)
    {
        // When entries is null, no action log entry is created.
        if (entries != null)
        {
            final Component component = getEntityContainer().getComponent();
            final IPath targetPath = getMovexSystem().getActionLogEntryPathFromRealViewDefPath(component.getName());
            entries.add(ActionLogEntries.VIEWDEF, component, targetPath.append(fileName), comment);
        }
    }

    /**
     * Adds the generated <code>.java</code> file to the deployment and the Actionlog Entries.
     * 
     * @param tr
     *            the deploy {@linkplain FileTransaction} to add paths to
     * @param entries
     *            the {@linkplain ActionLogEntries} to add entries to. If <code>null</code> the log entries will not be
     *            created and updated, i.e. this is a private build.
     * @throws MAKException
     *             if an unrecoverable error occurs.
     */
    private void addJavaDeploymentPaths(final FileTransaction tr, final ActionLogEntries entries, final String comment,
        final String userName, final boolean toSandbox) throws MAKException
    {
        try
        {
            final IPath relPath =
                new Path(getContainerRelativePath().removeFileExtension().lastSegment() + "DSP").addFileExtension("class");
            final IPath javaRelPath = changeExtension(relPath, "java");

            final IFolder srcJavaFolder = getSourceFolder();
            final MovexSystem movexSystem = getMovexSystem();
            final IPath viewDefPath = movexSystem.getViewDefPackages();
            final IPath srcObjFolder = srcJavaFolder.getRawLocation().append(viewDefPath);
            final IPath srcJavaFile = srcObjFolder.append(javaRelPath);
            if (!srcJavaFile.toFile().exists())
            {
                // A missing .java file is an error here. checkJava, by contrast, only returns
                // false.
                throw new MAKException("Could not find " + srcJavaFile.toFile());
            }
            final Component component = getComponent();
            final IPath dstJavaPath = movexSystem.getDeployJavaSourcePath(component.getName(), userName);
            final IPath dstJavaFile = dstJavaPath.append(viewDefPath).append(javaRelPath);
            // A backup of the existing destination is requested only on release.
            tr.addTransaction(srcJavaFile, dstJavaFile, getBackupPath(dstJavaFile, !toSandbox), true);

            if (entries != null)
            {
                final IPath actionLogPath = movexSystem.getActionLogEntryPathFromRealJavaPath(dstJavaFile);
                entries.addFile(component, actionLogPath, comment);
            }
        }
        catch (final MAKException e)
        {
            throw new MAKException("Failed to add viewdef .java file paths to deployment", e);
        }
    }

    /**
     * Adds the generated <code>.class</code> file to the deployment for each binary path.
     * 
     * @param tr
     *            the deployment {@linkplain FileTransaction} to add paths for
     * @param entries
     *            the {@linkplain ActionLogEntries} to add entries to. If <code>null</code> the log entries will not be
     *            created and updated, i.e. this is a private build.
     * @throws MAKException
     *             if an unrecoverable error occurs.
     */
    private void addClassDeploymentPaths(final FileTransaction tr, final ActionLogEntries entries, final String comment,
        final String userName, final boolean toSandbox) throws MAKException
    {
        try
        {
            IPath relPath = new Path(getContainerRelativePath().removeFileExtension().lastSegment() + "DSP");
            final IPath binRelPath = relPath.addFileExtension("class");

            final IFolder srcBinFolder = getBinaryFolder();
            final MovexSystem movexSystem = getMovexSystem();
            final IPath viewDefPath = movexSystem.getViewDefPackages();
            final IPath srcObjFolder = srcBinFolder.getRawLocation().append(viewDefPath);
            final IPath srcBinFile = srcObjFolder.append(binRelPath);
            if (!srcBinFile.toFile().exists())
            {
                throw new MAKException("Could not find " + binRelPath.toOSString() + " in " + srcBinFolder.toString());
            }

            IFolder binFolder = getBinaryFolder();
            // The class is verified against the binary folder before any destination is added. If
            // verification fails, nothing for the class enters the transaction.
            CompilationVerifier.verifyClass(binFolder.getLocation(), srcBinFile);

            final Component component = getComponent();
            final IPath[] dstBinPaths = movexSystem.getDeployJavaBinaryPaths(component.getName(), userName);
            // The same .class file is copied to every binary deploy path. When entries is present,
            // each destination adds its own action log entry.
            for (int i = 0; i < dstBinPaths.length; i++)
            {
                final IPath dstBinFile = dstBinPaths[i].append(viewDefPath).append(binRelPath);
                tr.addTransaction(srcBinFile, dstBinFile, getBackupPath(dstBinFile, !toSandbox), true);
                if (entries != null)
                {
                    final IPath actionLogPath = movexSystem.getActionLogEntryPathFromRealJavaPath(dstBinFile);
                    entries.addFile(component, actionLogPath, comment);
                }
            }
        }
        catch (final MAKException e)
        {
            throw new MAKException("Failed to add viewdef .class file paths to deployment", e);
        }
    }

    @Override
    public String getDisplayName()
    {
        return DISPLAY_NAME;
    }

    @Override
    public String toString()
    {
        return getFileResource().getName();
    }

    @Override
    protected IPath getLatestDeployed() throws MAKException
    {
        return getLatestFromSourceSite(getSourceSite());
    }

    /**
     * Returns the site where source code should be reserved and fetched from
     * 
     * @return source site
     * @throws MAKException
     *             if no UI sites are available
     */
    private MovexUISite getSourceSite() throws MAKException
    {
        final MovexSystem system = getMovexSystem();
        final MovexUISiteList uiSites = system.getMovexUISites();

        // The master site is used as the source site. A null site list throws.
        if (uiSites != null)
        {
            return uiSites.getMasterSite();
        }

        throw new MAKException("No UI source site found");
    }

    /**
     * Fetches the latest deployed version from the ui source site.
     * <p>
     * Searches at the HFix directory first and if not found there it looks on the VFix directory.
     * 
     * @param sourceSite
     *            source site
     * @return the path to the latest deployed source, or <code>null</code> if not found
     * @throws MAKException
     *             if the procedure fails
     */
    private IPath getLatestFromSourceSite(final MovexUISite sourceSite) throws MAKException
    {
        try
        {
            final String mvxFileName = getFileResource().getLocation().lastSegment();
            final String component = getComponent().getName();
            final MovexSystem system = getMovexSystem();

            // Check HFix first
            IPath path = sourceSite.getViewDefHFixPath(mvxFileName, system, component);
            if (path != null && path.toFile().exists())
            {
                return path;
            }

            // Might be VFix so check there as well
            path = sourceSite.getViewDefVFixPath(mvxFileName, system, component);
            if (path != null && path.toFile().exists())
            {
                return path;
            }

            // Not found anywhere
            return null;
        }
        catch (final MAKException e)
        {
            throw new MAKException("Failed to get latest viewdef source from source site " + sourceSite, e);
        }
    }

    @Override
    protected void replaceLocal(final IPath replacement, final IProgressMonitor monitor) throws MAKException
    {
        this.replaceFile(getFileResource(), replacement, monitor);
    }

    @Override
    public String getQualifiedName() throws MAKException
    {
        // The qualified name is the entity file name without its extension.
        return getFileResource().getLocation().removeFileExtension().lastSegment();
    }

    @Override
    protected IFile getLocalJavaSourceFile(final IPath relativeJavaSourceFilePath) throws MAKException
    {
        final IResource sourceFile = getSourceFolder().findMember(relativeJavaSourceFilePath);
        // This throws unless the member exists and is a file. A folder at that path is rejected.
        if (sourceFile == null || !sourceFile.exists() || sourceFile.getType() != IResource.FILE)
        {
            throw new MAKException("Could not find file " + relativeJavaSourceFilePath.toOSString() + " in folder "
                + getSourceFolder().toString());
        }
        return (IFile) sourceFile;
    }

    /**
     * Locks the entity.
     * 
     * @throws MAKException
     *             if the entity could not be locked
     */
    @Override
    public void lock() throws MAKException
    {
        lockEntity();
    }

    @Override
    public String getDeployPath()
    {
        IPath viewDefPath = null;

        try
        {
            final MovexUISiteList uiSites = getMovexSystem().getMovexUISites();

            // Each site overwrites the previous result, so the path returned is the last site's.
            // The user name is passed as an empty string.
            for (final Iterator<MovexUISite> i = uiSites.iterator(); i.hasNext();)
            {
                final MovexUISite site = i.next();
                viewDefPath =
                    site.getViewDefDeployPath(getContainerRelativePath().lastSegment(), getMovexSystem(),
                        getComponent().getName(), "");

            }
            return viewDefPath.toString();
        }
        catch (final MAKException e)
        {
            LOGGER.error("Failed to get deploy path for view entity " + this.getRemoteSourceName());
            return "";
        }
    }

    /**
     * Unlocks the entity.
     * 
     * @throws MAKException
     *             if the entity could not be unlocked
     */
    @Override
    public void unlock() throws MAKException
    {
        unlockEntity();
    }

    /**
     * Indicates if Java source file has market modifications (evaluates only if the entity is in the MVX component).
     * 
     * @return <code>true</code> if there are market modifications, <code>false</code> otherwise
     */
    @Override
    public boolean hasMarketModifications()
    {
        // Entities outside the MVX component always report false and never touch the cached value.
        if (!"MVX".equals(this.getEntityContainer().getComponent().getName()))
        {
            return false;
        }

        // Only a true result is kept. A false result is looked up again on every call, so a later
        // market modification is picked up, while a cached true is never recomputed.
        if (m_marketModifications == null || !m_marketModifications)
        {
            final MovexSystem system = getMovexSystem();
            m_marketModifications =
                system.hasJavaMarketModifications(new Path("mvx").append("dsp").append("obj").append(getResourceName()
                    + "DSP").addFileExtension("class"));
        }

        return m_marketModifications;
    }

    /**
     * Returns the {@link IFile} class file for the entity.
     * 
     * @return an {@link IFile object}
     */
    public IFile getClassFile()
    {
        // The handle is built once and cached. It points to bin, then the view definition
        // packages, then the base name plus DSP and .class, relative to the project.
        if (m_classFile == null)
        {

            IPath relativePath = new Path("bin").append(getMovexSystem().getViewDefPackages()).append(
                getFileResource().getLocation().removeFileExtension().lastSegment() + "DSP").addFileExtension("class");
            m_classFile = getFileResource().getProject().getFile(relativePath);
        }
        return m_classFile;
    }

    @Override
    protected boolean isLockRequiredToSetAN()
    {
        return true;
    }
}
