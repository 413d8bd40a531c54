/*
 * Models an OUT interface whose XML file lives in the workspace, while its Java source and
 * compiled class sit at the same container-relative path in the source and binary folders.
 * Deployability is decided by checking that the Java and class files exist and that the XML, Java
 * and class timestamps are in order. Deploy queues the Java files in a file transaction, copies
 * them, then updates the action log; a system deploy also registers A/N dependencies, cleans the
 * sandbox and creates a MEM notification before the optional unlock. Replacing local finds the
 * latest deployed Java source, rebuilds it into XML and writes it over the local file.
 */
package com.galtarel.mak.core.model.outinterface;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.mem.MEMManager;
import com.galtarel.mak.core.model.AbstractEntity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.out.OUTXmlBuilder;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileTransaction;
import com.galtarel.mak.core.util.FileTransactionException;
import com.galtarel.mak.fom.xml.Base;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Represents an OUT interface object.
 */
public final class OutInterfaceEntity extends AbstractEntity
{
    private static final Logger LOGGER = Logger.getLogger(OutInterfaceEntity.class);
    private static final String DISPLAY_NAME = "Out Interface";
    /**
     * Cached market-modification result: null until first computed, and only a cached true is
     * reused; null or false triggers a fresh query on each call.
     */
    private Boolean m_marketModifications;

    /**
     * Constructor.
     * 
     * @param parent The parent entity
     * @param file The xml file
     */
    public OutInterfaceEntity(final EntityContainer parent, final IFile file)
    {
        super(parent, file, true);
    }

    @Override
    public String toString()
    {
        return getFileResource().getName();
    }

    @Override
    public boolean isSandboxDeployable()
    {
        // Always true, so sandbox deployment is never ruled out at this level; readiness is
        // decided separately by isDeployable.
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPackage() throws MAKException
    {
        final String path2Source = getSourceFolder().getFullPath().toPortableString();
        // Market is tested before customer, so a path containing both words maps to the market
        // package. indexOf must be above zero, but the portable full path starts with a slash, so
        // a match at the very start is not possible anyway; for example "/proj/src/market/x" gives
        // "mvx.out.obj.market".
        if (path2Source.indexOf("market") > 0)
        {
            return "mvx.out.obj.market";
        }
        if (path2Source.indexOf("customer") > 0)
        {
            return "mvx.out.obj.customer";
        }
        return "mvx.out.obj";
    }

    @Override
    public String getLocation() throws MAKException
    {
        return getRemoteSourceLocation("base");
    }

    /**
     * Method used to calculate if the object can be deployed to sandbox.
     * 
     * @param toSandbox true if the object shall be deployed to sand box, false
     *            to deploy to system
     * @return true if the object is compiled and up to date and can be deployed
     */
    @Override
    public boolean isDeployable(final boolean toSandbox)
    {
        try
        {
            final IResource xmlFile = getFileResource();
            // The Java source is looked up at the XML's container-relative path with its extension
            // changed to java; if it is absent the entity is not deployable.
            final IPath srcRelPath = changeExtension(getContainerRelativePath(), "java");
            final IResource srcJavaResource = getSourceFolder().findMember(srcRelPath);
            if (isExistingFileResource(srcJavaResource) == false)
            {
                return false;
            }
            final IPath binRelPath = changeExtension(srcRelPath, "class");
            final IFolder binFolder = getBinaryFolder();
            // refresh the binary folder before looking for the class file
            try
            {
                // Refreshing makes class files written outside the workspace visible to
                // findMember; a refresh failure is only logged and the lookup runs against
                // whatever state the workspace already has.
                binFolder.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());
            }
            catch (CoreException e)
            {
                LOGGER.error("Failed to refresh", e);
            }
            final IResource binFileResource = binFolder.findMember(binRelPath);
            if (binFileResource == null || binFileResource.exists() == false)
            {
                return false;
            }
            // The two timestamp checks enforce the chain XML, then Java, then class: a stale Java
            // file or a stale class file each make the entity undeployable and log a warning
            // naming both files and their dates.
            if (isGeneratedFileUpToDate(xmlFile, srcJavaResource) == false)
            {
                LOGGER.warn(new StringBuilder("XML file ").append(xmlFile.getName())
                    .append(getFileDateString(xmlFile)).append(" is newer than the java file ")
                    .append(srcJavaResource.getName()).append(getFileDateString(srcJavaResource)).toString());
                return false;
            }
            if (isGeneratedFileUpToDate(srcJavaResource, binFileResource) == false)
            {
                LOGGER.warn(new StringBuilder("Java file ").append(srcJavaResource.getName())
                    .append(getFileDateString(srcJavaResource)).append(" is newer than the class file ")
                    .append(binFileResource.getName()).append(getFileDateString(binFileResource)).toString());
                return false;
            }
            return true;
        }
        catch (MAKException e)
        {
            LOGGER.error(new StringBuilder("Failed to check if ").append(this)
                .append(" is ready to deploy (sandbox=").append(toSandbox).append(")").toString(), e);
        }
        // Reached only after a MAKException; errors make the entity undeployable instead of
        // propagating to the caller.
        return false;
    }

    /**
     * Deploys the out object with java. Removes the java resources from the
     * sandbox after deploy to system. Also creates the MEM update notification.
     * 
     * @param comment Comment used as AN description, must not be null
     * @param toSandbox true to deploy to user's sandbox, false to deploy to
     *            the system
     * @param releaseLock true to release the lock, false to keep it upon
     *            deployment
     * @param monitor The progress monitor
     * @throws MAKException if the deployment failed
     */
    @Override
    protected void deployEntity(final String comment,
        final boolean toSandbox,
        final boolean releaseLock,
        final IProgressMonitor monitor,
        final ConsoleWriter console) throws MAKException
    {
        try
        {
            final int scale = 1000;
            // Progress is counted in units of 1000 per step; the team-listener step takes three
            // units and runs only for system deploys.
            monitor.beginTask("", 6 * scale);

            monitor.subTask("Gathering files");
            // GET MANDATORY JAVA SOURCE FILE
            final IPath relativeSourceFilePath = changeExtension(getContainerRelativePath(), "java");
            monitor.worked(scale);

            monitor.subTask("Copying");
            // The transaction only collects copy operations; nothing is written until executeCopy,
            // so a failure in deployJavaFiles or in the team listeners aborts before any file is
            // copied.
            final FileTransaction transaction = new FileTransaction(monitor, console);
            // GET ORDERED OBJECT ACTION PAIRS
            final ActionLogEntries entries = this.getActionLogEntries(toSandbox);
            /*
             * Create list of file transactions that will be executed if all
             * operations completes successfully
             */
            deployJavaFiles(transaction, entries, relativeSourceFilePath, toSandbox, comment, new SubProgressMonitor(
                monitor, scale));
            if (!toSandbox)
            {
                // Team listeners are notified only for system deploys, and before the files are
                // copied.
                TeamListeners.entityDeployed(this, new SubProgressMonitor(monitor, 3 * scale));
            }

            // CREATE ALL FOLDERS AND COPY THE FILES
            transaction.executeCopy();

            Profiler.trace("Files copied to deploy paths");
            monitor.worked(scale);

            monitor.subTask("Updating action log");
            // UPDATE ACTION LOG ENTRIES WITH NEW ACTIONNUMBER AND PAIRIDS
            updateActionLog(entries);
            monitor.worked(scale);

            if (toSandbox == false)
            {
                // The system-only steps run in order: register the A/N dependency for this file
                // object, remove the Java resources from the user's sandbox, then create the MEM
                // update notification.
                final MovexSystem system = getMovexSystem();

                monitor.subTask("Updating A/N dependency info");
                // register A/N dependency info
                system.connect(getActionNumber().getActionLogIDString(),
                    getEntityContainer().getTypeName(),
                    getFileObject());

                monitor.subTask("Cleaning sandbox");
                removeJavaResourcesFromSandbox(relativeSourceFilePath, getUserName(true), console);

                monitor.subTask("Creating LCM/MEM notification");
                // create MEM notification
                MEMManager.createUpdateNotification(system);
            }
            monitor.worked(scale);

            if (releaseLock)
            {
                monitor.subTask("Unlocking");
                // Unlocking comes last, so the lock is held through every earlier step; if any of
                // them throws, the lock is kept.
                unlock();
            }
            monitor.worked(scale);
        }
        catch (FileTransactionException e)
        {
            // Both failure types are wrapped with the same message, and the finally block ends the
            // monitor on every path.
            throw new MAKException(new StringBuilder("Failed to deploy ").append(this).toString(), e);
        }
        catch (MAKException e)
        {
            throw new MAKException(new StringBuilder("Failed to deploy ").append(this).toString(), e);
        }
        finally
        {
            monitor.done();
        }
    }

    @Override
    protected IFile getLocalJavaSourceFile(final IPath relativeJavaSourceFilePath) throws MAKException
    {
        // GET SOURCE FILE FROM FOLDER IN ORDER TO BE ABLE TO SET LOCAL
        // TIMESTAMP
        final IResource sourceFile = getSourceFolder().findMember(relativeJavaSourceFilePath);
        // CHECK IF FILE WAS FOUND
        if (sourceFile == null || !sourceFile.exists() || sourceFile.getType() != IResource.FILE)
        {
            throw new MAKException(new StringBuilder("Could not find file ").append(
                relativeJavaSourceFilePath.toOSString()).append(" in folder ").append(getSourceFolder().toString())
                .toString());
        }
        return (IFile)sourceFile;
    }

    @Override
    public FileObject getFileObject() throws MAKException
    {
        // The file object combines the component name, the container-relative XML path and the
        // workspace full path of the XML file.
        return new JavaFileObject(getComponent().getName(), getContainerRelativePath(), getFileResource()
            .getFullPath());
    }

    @Override
    public void delete(final IProgressMonitor monitor,
        final ConsoleWriter console,
        final boolean releaseLock) throws MAKException
    {
        try
        {
            final int scale = 1000;
            monitor.beginTask("Deleting", 3 * scale);

            // A failure here propagates as a MAKException and aborts the delete, unlike the Java,
            // class and sandbox steps below, whose failures are only logged.
            deleteLocalResource(new SubProgressMonitor(monitor, scale), console);

            // deleting java and class files separately, failures are only logged
            try
            {
                final IPath javaPath = changeExtension(getContainerRelativePath(), "java");
                // find all java projects where out interface java file
                // exists/is used
                final IFolder linkedFolder = getFileResource().getProject().getFolder("OutInterface");
                // Every project found through the "OutInterface" folder of the XML file's project
                // gets its own Java and class copies removed from its source and binary folders.
                final IProject[] projects = listUsedByProjects(linkedFolder);
                for (int i = 0; i < projects.length; i++)
                {
                    // delete java file
                    final IResource javaFile = getSourceFolder(projects[i]).findMember(javaPath);
                    deleteFile(javaFile, new SubProgressMonitor(monitor, scale));
                    // delete class file
                    final IPath classPath = changeExtension(javaPath, "class");
                    deleteFile(getBinaryFolder(projects[i]).findMember(classPath),
                        new SubProgressMonitor(monitor, scale));
                }
            }
            catch (CoreException e)
            {
                LOGGER.error(new StringBuilder("Failed to delete java or class files for OUT Interface ").append(
                    getResourceName()).toString(), e);
            }

            try
            {
                final IPath relFilePath = getEntityContainer().getContainerRelativePath(getFileResource());
                // Sandbox cleanup failures are logged and the delete continues to the unlock
                // decision.
                removeJavaResourcesFromSandbox(changeExtension(relFilePath, "class"), getUserName(true), console);
                monitor.worked(scale);
            }
            catch (MAKException e)
            {
                LOGGER.error(new StringBuilder("Failed to clean sandbox for Out entity ").append(this).toString(), e);
            }
            
            // The lock is released only if requested and either LPD is disabled or the entity was
            // never deployed; with LPD enabled and a prior deploy the lock is kept after the
            // delete.
            if (releaseLock && (LPD.isEnabled() == false || hasBeenDeployed() == false))
            {
                unlock();
            }
        }
        catch (MAKException e)
        {
            throw new MAKException(new StringBuilder("Failed to delete Out entity ").append(this).toString(), e);
        }
        finally
        {
            monitor.done();
        }
    }

    @Override
    public String getDisplayName()
    {
        return DISPLAY_NAME;
    }

    protected IPath getContainerRelativeJavaPath() throws MAKException
    {
        return changeExtension(getContainerRelativePath(), "java");
    }

    @Override
    protected IPath getLatestDeployed() throws MAKException
    {
        return getLatestDeployedJavaSource();
    }

    protected IPath getLatestDeployedJavaSource() throws MAKException
    {
        final IPath relativePath = getContainerRelativeJavaPath();
        final MovexSystem movexSystem = getMovexSystem();
        /*
         * OutInterface shall be retrieved from Hotfix, if it is not present
         * there it shall be retrieved from VFix
         */
        IPath latestDeployed = movexSystem.getJavaSourceFromHFix(getComponent().getName(), relativePath);
        // Hotfix takes precedence and VFix is the fallback; a returned path that does not exist on
        // disk counts the same as null, so the result is null when neither location holds the
        // file.
        if (latestDeployed == null || latestDeployed.toFile().exists() == false)
        {
            latestDeployed = movexSystem.getJavaSourceFromVFix(getComponent().getName(), relativePath);
        }
        if (latestDeployed == null || latestDeployed.toFile().exists() == false)
        {
            // no deployed source available
            latestDeployed = null;
        }
        return latestDeployed;
    }

    @Override
    protected void replaceLocal(final IPath latestDeployed, final IProgressMonitor monitor) throws MAKException
    {
        // Both streams are declared outside the try so that the finally block can close them on
        // every path.
        InputStream in = null;
        ByteArrayOutputStream out = null;
        try
        {
            final int scale = 1000;
            monitor.beginTask("Replacing local", 3 * scale);
            final MovexSystem movexSystem = getComponent().getProject().getMovexSystem();
            final OUTXmlBuilder builder = new OUTXmlBuilder(movexSystem);
            // HERE THE OBJECT IS CONVERTED TO A STREAM
            in = new BufferedInputStream(new FileInputStream(latestDeployed.toFile()), 4096);
            // The deployed Java source is parsed by OUTXmlBuilder; a false result means the file
            // could not be read as an OUT object and the local file is left untouched.
            if (builder.parse(in) == false)
            {
                throw new MAKException(new StringBuilder("Failed to parse file ").append(
                    latestDeployed.toOSString()).toString());
            }
            final Base base = builder.buildXml(new SubProgressMonitor(monitor, scale));
            if (base == null)
            {
                throw new MAKException(new StringBuilder("Failed to build xml for file ").append(
                    latestDeployed.toOSString()).toString());
            }

            // The JAXB context covers the com.galtarel.mak.fom.xml package and is loaded through
            // this class's class loader.
            final JAXBContext context = JAXBContext
                .newInstance("com.galtarel.mak.fom.xml", this.getClass().getClassLoader());
            final Marshaller marshaller = context.createMarshaller();
            out = new ByteArrayOutputStream();
            // The XML is written as UTF-8 with indented output into an in-memory buffer, so the
            // local file is changed only once marshalling has fully succeeded.
            marshaller.setProperty("jaxb.encoding", "UTF-8");
            Boolean format = true;
            marshaller.setProperty("jaxb.formatted.output", format);
            marshaller.marshal(base, out);
            monitor.worked(scale);
            // convert the buffer to stream and copy to local
            IOUtils.closeQuietly(in);
            in = new ByteArrayInputStream(out.toByteArray());
            final IFile localFile = getFileResource();
            // force set to true overwrites the file even if the workspace is out of sync with the
            // file system; keepHistory set to false keeps no local history entry.
            localFile.setContents(in, true, false, new SubProgressMonitor(monitor, scale));

        }
        catch (FileNotFoundException e)
        {
            throw new MAKException(new StringBuilder("Failed to replace local file with ").append(latestDeployed)
                .toString(), e);
        }
        catch (JAXBException e)
        {
            throw new MAKException(new StringBuilder("Failed to replace local file with ").append(latestDeployed)
                .toString(), e);
        }
        catch (MAKException e)
        {
            throw new MAKException(new StringBuilder("Failed to replace local file with ").append(latestDeployed)
                .toString(), e);
        }
        catch (CoreException e)
        {
            throw new MAKException(new StringBuilder("Failed to replace local file with ").append(latestDeployed)
                .toString(), e);
        }
        finally
        {
            IOUtils.closeQuietly(out);
            IOUtils.closeQuietly(in);
            monitor.done();
        }
    }

    @Override
    public String getQualifiedName() throws MAKException
    {
        // The extension is dropped and each slash becomes a dot: "a/b/Foo.xml" gives "a.b.Foo".
        return getContainerRelativePath().removeFileExtension().toString().replaceAll("/", "\\.");
    }

    @Override
    public void lock() throws MAKException
    {
        this.lockEntity();
    }

    @Override
    public void unlock() throws MAKException
    {
        this.unlockEntity();
    }

    @Override
    public boolean hasMarketModifications()
    {
        try
        {
            // Only MVX entities can have mkt entity
            if ("MVX".equals(getEntityContainer().getComponent().getName()) == false)
            {
                return false;
            }
            // recalculate unless already known to have market modifications
            if (m_marketModifications == null || m_marketModifications == false)
            {
                final MovexSystem system = getMovexSystem();
                m_marketModifications = system.hasJavaMarketModifications(getContainerRelativePath());
            }
            return m_marketModifications;
        }
        catch (MAKException e)
        {
            LOGGER.error(new StringBuilder("Failed to list market modifications for ").append(this).toString(), e);
        }
        // Reached only when a MAKException was caught; the cached value is left unchanged and
        // false is returned.
        return false;
    }

    @Override
    protected boolean isLockRequiredToSetAN()
    {
        // Setting an action number on this entity requires holding its lock.
        return true;
    }
}
