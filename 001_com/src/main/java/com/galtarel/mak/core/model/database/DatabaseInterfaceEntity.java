/*
 * Models a database interface entity whose own resource file has generated Java sources and
 * compiled classes under mvx/db/dta and mvx/db/def in the source and binary folders. isDeployable
 * checks that those generated files exist and that the resource, Java and class timestamps are in
 * order. deployEntity packs a readme, the matching class files and the Java sources into a
 * temporary ZIP, copies it to the server through a FileTransaction, then updates the action log
 * and the lock. delete removes the generated files from every project using the linked
 * DatabaseInterface folder, and replaceLocal regenerates local files from the newest deployed
 * binary, looking in HFix before VFix.
 */
package com.galtarel.mak.core.model.database;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.mem.MEMManager;
import com.galtarel.mak.core.model.AbstractEntity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.core.util.CompilationVerifier;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileAndDirUtil;
import com.galtarel.mak.core.util.FileTransaction;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Sandbox deployment is never offered: isSandboxDeployable and isDeployedToSandbox both return
 * false, and lock/unlock delegate straight to lockEntity/unlockEntity.
 */
public final class DatabaseInterfaceEntity extends AbstractEntity {
    
    /**
     * Constructor for DatabaseInterfaceEntity.
     * @param container
     * @param resource
     */
    protected DatabaseInterfaceEntity(EntityContainer container, IFile resource) {
        super(container, resource, true);
    }
    
    @Override
    public String toString() {
        return getFileResource().getName();
    }

    @Override
    public boolean isSandboxDeployable() {
        return false;
    }

    @Override
    public boolean isDeployable(final boolean isSandboxDeployed) {
        // Checks run in order and stop at the first failure: resource existence, class files, Java
        // files, then timestamps, so checkTimeStamps can cast mvx/db to a folder once the earlier
        // checks passed. The isSandboxDeployed argument is not used.
        final IFile javaSrcFile = getFileResource();
        if (!javaSrcFile.exists()) {
            return false;
        }
        // Base name without folder or extension, e.g. a resource FOO.ext gives FOO, which the
        // checks below turn into FOO.class, FOO$Inst.class, dFOO.class, FOO.java and dFOO.java.
        final String entityName = FilenameUtils.getBaseName(javaSrcFile.getFullPath().toOSString());
        // check class
        if (!checkClassFiles(entityName)) {
            return false;
        }

        // check java
        if (!checkJavaFiles(entityName)) {
            return false;
        }

        // check timestamps
        return checkTimeStamps(entityName);

    }

    @Override
    public String getDeployPath() {
        IPath d = null;
        // Only the first deploy binary path is used; the container-relative path gets a .class
        // extension and is appended to it, and any MAKException makes the method return "".
        try {
            d = getDeployJavaBinaryPaths("")[0];
            IPath absolutePath = getContainerRelativePath();
            absolutePath = absolutePath.removeFileExtension().addFileExtension("class");
            d = d.append(absolutePath);
            return d.toPortableString();
        } catch (MAKException e) {
            // good enough
        }
        return "";
    }

    @Override
    public String getPackage() throws MAKException {

        // The package is picked by substring of the source folder's full path; "market" is tested
        // before "customer", so a path containing both gives the market package. indexOf > 0
        // ignores a match at position 0, which the leading "/" of a full path rules out anyway.
        final String path2Source = getSourceFolder().getFullPath().toPortableString();

        if (path2Source.indexOf("market") > 0) {
            return "mvx.db.dta.market";
        } else if (path2Source.indexOf("customer") > 0) {
            return "mvx.db.dta.customer";
        } else {
            return "mvx.db.dta";
        }
    }

    @Override
    public String getLocation() throws MAKException {
        return getRemoteSourceLocation("HFix");
    }

    private boolean checkClassFiles(final String entityName) {
        // Works on file-system locations rather than workspace resources, so it sees class files
        // even if the workspace has not been refreshed.
        final IPath binFolder = getBinaryFolder().getLocation();

        final IPath dbFolder = binFolder.append("mvx").append("db");

        if (!dbFolder.toFile().exists() || !dbFolder.toFile().isDirectory()) {
            return false;
        }

        if (checkDta(dbFolder, entityName) && checkDef(dbFolder, entityName)) {
            return true;
        }
        return false;
    }

    /**
     * Both the outer class FOO.class and its FOO$Inst.class must be present in mvx/db/dta; either
     * missing makes the entity undeployable.
     */
    private boolean checkDta(final IPath dbFolder, final String entityName) {
        final IPath dta = dbFolder.append("dta");
        if (!dta.toFile().exists()) {
            return false;
        }
        if (!dta.append(entityName + CLASS).toFile().exists()) {
            return false;
        }
        if (!dta.append(entityName + INNER_CLASS_STR + CLASS).toFile().exists()) {
            return false;
        }
        return true;
    }

    /**
     * The def folder must hold the class prefixed with "d", e.g. dFOO.class for entity FOO.
     */
    private boolean checkDef(final IPath dbFolder, final String entityName) {
        final IPath def = dbFolder.append("def");
        if (!def.toFile().exists()) {
            return false;
        }

        if (!def.append("d" + entityName + CLASS).toFile().exists()) {
            return false;
        }

        return true;
    }

    /**
     * Enforces the generation chain resource → dta Java file → dta class file, each step needing
     * to be up to date relative to the one before; only the dta files are compared, not the def
     * ones.
     */
    private boolean checkTimeStamps(final String entityName) {
        try {
            IResource xmlFile = getFileResource();

            IResource dbJavaFolder = getSourceFolder().findMember(new Path("mvx").append("db")); /** should be folder from java source **/
            final IFolder dtaJavaFolder = ((IFolder) dbJavaFolder).getFolder("dta");
            final IFile dtaJavaFile = dtaJavaFolder.getFile(entityName + JAVA);

            final IFolder binFolder = getBinaryFolder();
            // Refreshing the binary folder first lets findMember below see class files written
            // outside the workspace; without it the class folder lookup could come back stale or
            // null.
            binFolder.refreshLocal(IResource.DEPTH_INFINITE, new NullProgressMonitor());

            IResource dbClassFolder = getBinaryFolder().findMember(new Path("mvx").append("db"));
            IFolder dtaClassFolder = ((IFolder) dbClassFolder).getFolder("dta");
            IFile dtaClassFile = dtaClassFolder.getFile(entityName + CLASS);

            if (!isGeneratedFileUpToDate(xmlFile, dtaJavaFile)) {
                LOGGER.warn("XML file " + xmlFile.getName() + getFileDateString(xmlFile) + " is newer than the java file "
                        + dtaJavaFile.getName() + getFileDateString(dtaJavaFile) + ". See Error Log for more info");
                return false;
            }

            if (!isGeneratedFileUpToDate(dtaJavaFile, dtaClassFile)) {
                LOGGER.warn("Java file " + dtaJavaFile.getName() + getFileDateString(dtaJavaFile) + " is newer than the class file "
                        + dtaClassFile.getName() + getFileDateString(dtaClassFile) + ". See Error Log for more info");
                return false;
            }
            return true;
        } catch (CoreException e) {
            LOGGER.error("Failed to checkTimeStamps", e);
            return false;
        }
    }

    private boolean checkJavaFiles(final String entityName) {
        // Each guard (null, missing, not a folder) has to pass before the cast to IFolder below is
        // safe.
        final IResource dbFolder = getSourceFolder().findMember(new Path("mvx").append("db"));
        if (dbFolder == null) {
            return false;
        }
        if (!dbFolder.exists()) {
            return false;
        }

        if (dbFolder.getType() != IResource.FOLDER) {
            return false;
        }

        final IFolder dta = ((IFolder) dbFolder).getFolder("dta");
        if (!dta.exists()) {
            return false;
        }

        if (!dta.getFile(entityName + JAVA).exists()) {
            return false;
        }

        final IFolder def = ((IFolder) dbFolder).getFolder("def");
        if (!def.exists()) {
            return false;
        }

        if (!def.getFile("d" + entityName + JAVA).exists()) {
            return false;
        }

        return true;
    }

    /**
     * Progress is 5000 units in five 1000-unit steps: Java error check, ZIP build, server copy,
     * action log, unlock. The ZIP is finished and closed before the copy so the server receives a
     * complete archive.
     */
    @Override
    protected void deployEntity(final String comment, final boolean toSandbox, final boolean releaseLock, final IProgressMonitor monitor, ConsoleWriter console) throws MAKException {
        ZipOutputStream out = null;
        try {
            monitor.beginTask("", 5000);

            IPath relativePath = changeExtension(getContainerRelativePath(), "class");
            monitor.subTask("Checking for java errors");
            checkForJavaErrors(relativePath);
            monitor.worked(1000);

            monitor.subTask("Creating zip file");
            String componentName = getComponent().getName();
            String zipFileName = getZipFileName(componentName);
            // createTempFile adds a random part to the prefix; the server copy instead takes the
            // exact name HFix_<resource base name>_<component>_<action number>.zip built at the
            // next steps.
            File tempZipFile = File.createTempFile(zipFileName, ".zip");
            out = new ZipOutputStream(new FileOutputStream(tempZipFile));
            addFiles(comment, out, zipFileName);
            out.close();
            monitor.worked(1000);

            monitor.subTask("Copying to server");
            MovexSystem movexSystem = getMovexSystem();
            IPath path = movexSystem.getDBInterfaceZipDeployPath(componentName);
            IPath zipFile = path.append(zipFileName).addFileExtension("zip");
            FileTransaction transaction = new FileTransaction();
            transaction.addTransaction(new Path(tempZipFile.getAbsolutePath()), zipFile, getBackupPath(zipFile, true), true);
            // Team listeners hear about the deployment only for non-sandbox deploys, and before
            // the copy is executed.
            if (!toSandbox) {
                TeamListeners.entityDeployed(this, new SubProgressMonitor(monitor, 3000));
            }
            transaction.executeCopy();
            monitor.worked(1000);

            console.info(zipFile.toFile().toString() + " has been deployed");
            // The temporary ZIP is removed only after a successful copy; on an exception it stays
            // in the temp directory.
            tempZipFile.delete();
            MEMManager.createUpdateNotification(movexSystem);

            // The action log is updated only when getActionLogEntries(false) yields entries; the
            // logged path is derived from the real DB interface path, not from the copy target.
            ActionLogEntries entries = getActionLogEntries(false);
            if (entries!=null) {
                monitor.subTask("Updating action log");
                IPath actionLogPath = movexSystem.getActionLogEntryPathFromRealDBInterfacePath(path).append(zipFileName).addFileExtension("zip");
                entries.addFile(getComponent(), actionLogPath, comment);
                updateActionLog(entries);
                movexSystem.connect(getActionNumber().getActionLogIDString(), getEntityContainer().getTypeName(), getFileObject());
            }
            monitor.worked(1000);

            if (releaseLock) {
                monitor.subTask("Unlocking");
                unlock();
            }
            monitor.worked(1000);

        } catch (IOException e) {
            console.error("Could not create the remote zip file");
            addDummy(out);
            throw new MAKException("Failed to deploy Database Interface " + this, e);
        } catch (MAKException e) {
            addDummy(out);
            throw new MAKException("Failed to deploy Database Interface " + this, e);
        } finally {
            IOUtils.closeQuietly(out);
            monitor.done();
        }
    }

    /**
     * Does nothing for a null stream; if the stream is already closed, putNextEntry fails and the
     * failure is only logged.
     */
    private void addDummy(ZipOutputStream out) {
        if (out != null) {
            try {
                out.putNextEntry(new ZipEntry("dummy"));
                out.closeEntry();
            } catch (IOException e) {
                LOGGER.warn("Failed to create dummy in zip", e);
            }
        }
    }
    
    @Override
    public FileObject getFileObject() throws MAKException {
        return new JavaFileObject(getComponent().getName(), getContainerRelativePath(), getFileResource().getFullPath());
    }
    
    /**
     * Entry order in the ZIP is readme first, then class files, then Java sources.
     */
    private void addFiles(String comment, ZipOutputStream out, String zipFileName) throws IOException, MAKException {

        addReadMe(out, zipFileName, comment);
        String entityName = FilenameUtils.getBaseName(getFileResource().getFullPath().toOSString());
        addClassFiles(out, entityName);
        addJavaFiles(out, entityName);
    }
    
    private void addClassFiles(final ZipOutputStream out, final String entityName) throws MAKException {

        try {
            // Builds an alternation of exact names matched against the whole file name, e.g. for
            // FOO: dFOO.class|FOO\$Inst.class|FOO.class; the $ is escaped so it matches literally.
            StringBuffer ptrn = new StringBuffer();
            ptrn.append('d').append(entityName).append(CLASS);
            ptrn.append('|').append(entityName).append("\\$Inst").append(CLASS);
            ptrn.append('|').append(entityName).append(CLASS);
            
            final IPath[] binaryDepPathes = getMovexSystem().getDeployJavaBinaryPaths(getComponent().getName(), null); 

            FileVisitor pathVisitor = new FileVisitor() {
                @Override
                public void visit(IFile file) throws MAKException {
                    try {
                        // Dropping the first segment removes the binary folder name, e.g.
                        // bin/mvx/db/dta/FOO.class becomes mvx/db/dta/FOO.class.
                        IPath relativePath = file.getProjectRelativePath().removeFirstSegments(1);
                        if (file.exists()) {
                            IFolder binFolder = getBinaryFolder();
                            // Only existing files are passed to CompilationVerifier.verifyClass,
                            // together with the binary folder location.
                            CompilationVerifier.verifyClass(binFolder.getLocation(), file.getLocation());
                        }
                        
                        // The same class is added once per deploy binary path, under that path's
                        // last segment; e.g. a path ending in classes gives
                        // classes/mvx/db/dta/FOO.class. getContents is called anew in each pass
                        // because addFile closes the stream it receives.
                        for (int i = 0; i < binaryDepPathes.length; i++) {
                            addFile(out, new Path(binaryDepPathes[i].lastSegment()).append(relativePath), file.getContents());
                        }
                    } catch (CoreException e) {
                        throw new MAKException("Error when adding DBI class file" + file, e);
                    }
                }
            };

            addFiles(out, Pattern.compile(ptrn.toString()), getBinaryFolder(), pathVisitor);
        } catch (MAKException e) {
            throw new MAKException("Failed to add class files to ZIP for DBI entity " + entityName, e);
        }
    }

    /**
     * Source entries keep the full project-relative path, source folder segment included, unlike
     * class entries, which are renamed under the deploy path segment.
     */
    private void addJavaFiles(final ZipOutputStream out, String entityName) throws MAKException {

        try {
            StringBuffer ptrn = new StringBuffer();
            ptrn.append('d').append(entityName).append(JAVA);
            ptrn.append('|').append(entityName).append(JAVA);
            
            FileVisitor pathVisitor = new FileVisitor() {
                @Override
                public void visit(IFile file) throws MAKException {
                    try {
                        addFile(out, file.getProjectRelativePath(), file.getContents());
                    } catch (CoreException e) {
                        throw new MAKException("Error when adding the following file to ZIP: " + file, e);
                    }
                }
            };

            addFiles(out, Pattern.compile(ptrn.toString()), getSourceFolder(), pathVisitor);
        } catch (MAKException e) {
            throw new MAKException("Failed to add DBI java files to ZIP for " + entityName, e);
        }
    }
    
    /**
     * Walks the mvx/db subtree of the given base folder and hands every file whose name fully
     * matches the pattern to the visitor.
     */
    private void addFiles(final ZipOutputStream out, final Pattern pattern, IFolder baseFolder, final FileVisitor pathVisitor) throws MAKException {
        try {
            IResource dbFolder = baseFolder.findMember(new Path("mvx").append("db"));
            if (!dbFolder.exists()) {
                throw new MAKException("Could not find folder " + dbFolder.toString());
            }
            dbFolder.accept(new IResourceVisitor() {
                @Override
                public boolean visit(IResource resource) throws CoreException {
                    try {
                        int type = resource.getType();
                        // Returning true only for folders makes the walk descend into subfolders;
                        // files return false since they have no children.
                        if (type == IResource.FOLDER) {
                            return true;
                        }
                        if (type == IResource.FILE) {
                            IFile file = (IFile) resource;
                            if (pattern.matcher(file.getName()).matches()) {
                                pathVisitor.visit(file);
                            }
                        }
                        return false;
                    } catch (MAKException e) {
                        // A MAKException from the visitor is wrapped in a CoreException so it can
                        // pass through IResourceVisitor, which only declares CoreException; the
                        // outer catch turns it back into a MAKException.
                        String msg = "Failed to find " + resource;
                        DatabaseInterfaceEntity.LOGGER.error(msg, e);
                        IStatus status = new Status(IStatus.ERROR, MAKCorePlugin.getDefault().getPluginName(), 0, msg, e);
                        throw new CoreException(status);
                    }
                }
            });
        } catch (MAKException e) {
            throw new MAKException("Could not add files to ZIP from folder " + baseFolder, e);
        } catch (CoreException e) {
            throw new MAKException("Could not add files to ZIP from folder " + baseFolder, e);
        }
    }
    
    /**
     * For resource FOO, component MVX and an action number N this gives HFix_FOO_MVX_N; the action
     * number is appended through its string form.
     */
    private String getZipFileName(final String componentName) {
        StringBuffer name = new StringBuffer("HFix");
        name.append('_').append(getFileResource().getFullPath().removeFileExtension().toFile().getName());
        name.append('_').append(componentName);
        name.append('_').append(getActionNumber());
        return name.toString();
    }

    /**
     * The readme entry is named like the ZIP but with a README prefix and .txt, and holds the
     * deploy comment, encoded by IOUtils.copy with the platform default charset.
     */
    private void addReadMe(ZipOutputStream out, final String zipFileName, final String comment) throws IOException {
        StringBuffer name = new StringBuffer("README_");
        name.append(getFileResource().getFullPath().removeFileExtension().toFile().getName());
        name.append('_').append(getComponent().getName());
        name.append('_').append(getActionNumber()).append(".txt");
        out.putNextEntry(new ZipEntry(name.toString()));
        IOUtils.copy(new StringReader(comment), out);
        out.closeEntry();
    }
    
    /**
     * Takes ownership of the input stream and closes it whether or not writing succeeds. The entry
     * name comes from toOSString, so it uses the operating system's path separator.
     */
    protected void addFile(final ZipOutputStream out, final IPath file, final InputStream in) throws MAKException {
        try {
            final String name = file.toOSString();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Adding \"" + name + "\" to the ZIP file.");
            }
            out.putNextEntry(new ZipEntry(name));
            IOUtils.copy(in, out);
            out.closeEntry();
        } catch (IOException e) {
            throw new MAKException("Failed to add ZIP entry " + file, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }
    
    /**
     * Order matters: the local resource goes first, then generated files in each using project,
     * then the lock, then sandbox cleanup.
     */
    @Override
    public void delete(final IProgressMonitor monitor, ConsoleWriter console, final boolean releaseLock) throws MAKException {

        try {
            monitor.beginTask("Deleting", 7000);
            deleteLocalResource(new SubProgressMonitor(monitor, 1000), console);

            final IPath cntRelPath = getContainerRelativePath();
            // The def counterpart sits two levels up in a sibling def folder, e.g.
            // mvx/db/dta/FOO.x gives mvx/db/def/d plus the resource name, and the extension is
            // swapped to java or class when deleting.
            final IPath defPath = cntRelPath.removeLastSegments(2).append("def").append("d" + getResourceName());
            final IFolder linkedFolder = getFileResource().getProject().getFolder("DatabaseInterface");
            // Every project that uses the linked DatabaseInterface folder holds its own generated
            // copies, so the deletes below repeat per project.
            final IProject[] projects = listUsedByProjects(linkedFolder);

            for (int i = 0; i < projects.length; i++) {
                final IFolder srcFolder = getSourceFolder(projects[i]);
                deleteFile(srcFolder.findMember(changeExtension(cntRelPath, "java")), new SubProgressMonitor(monitor, 1000));
                deleteFile(srcFolder.findMember(changeExtension(defPath, "java")), new SubProgressMonitor(monitor, 1000));

                final IFolder binFolder = getBinaryFolder(projects[i]);

                deleteFile(binFolder.findMember(changeExtension(cntRelPath, "class")), new SubProgressMonitor(monitor, 1000));
                deleteFile(binFolder.findMember(changeExtension(defPath, "class")), new SubProgressMonitor(monitor, 1000));

                // Rebuilds the inner class name, e.g. mvx/db/dta/FOO.x becomes
                // mvx/db/dta/FOO$Inst.class.
                String intClassFileName = cntRelPath.removeFileExtension().lastSegment() + "$Inst";
                IPath intClassFilePath = cntRelPath.removeLastSegments(1).append(intClassFileName).addFileExtension("class");
                deleteFile(binFolder.findMember(changeExtension(intClassFilePath, "class")), new SubProgressMonitor(monitor, 1000));
            }
            if (releaseLock) {
                // With LPD enabled, an entity that has already been deployed keeps its lock even
                // when releaseLock is true.
                if (!LPD.isEnabled() || !hasBeenDeployed()) {
                    unlock();
                }

            }
            // Sandbox cleanup failures are only logged, so a failed cleanup does not fail the
            // delete.
            try {
                IPath relFilePath = getEntityContainer().getContainerRelativePath(getFileResource());
                removeJavaResourcesFromSandbox(changeExtension(relFilePath, "class"), getUserName(true), console);
                monitor.worked(1000);

            } catch (MAKException e1) {
                LOGGER.error("Failed to clean sandbox", e1);
            }
        } catch (MAKException e) {
            throw new MAKException("Failed to delete Database Interface " + this, e);
        } catch (CoreException e) {
            throw new MAKException("Failed to delete Database Interface " + this, e);
        } finally {
            monitor.done();
        }

    }
    
    @Override
    public String getDisplayName() {
        return "";
    }
    
    /**
     * HFix wins over VFix; within each, only the first binary path is checked, and null means
     * neither holds the class.
     */
    @Override
    protected IPath getLatestDeployed() throws MAKException {
        IPath srcRelPath = getContainerRelativePath();
        IPath binRelPath = srcRelPath.removeFileExtension().addFileExtension("class");
        
        MovexSystem movexSystem = getMovexSystem(); 
        
        IPath[] hfixPaths = movexSystem.getJavaBinaryPathsFromHFix(getComponent().getName());
        IPath hfixPath = getFullPath(hfixPaths, binRelPath);
        if (hfixPath != null) {
            return hfixPaths[0].append(binRelPath);
        }
        
        IPath[] vfixPaths = movexSystem.getJavaBinaryPathsFromVFix(getComponent().getName());
        IPath vfixPath = getFullPath(vfixPaths, binRelPath);
        if (vfixPath != null) {
            return vfixPaths[0].append(binRelPath);
        }
        
        return null;
    }
    
    /**
     * Returns the full path only when the first entry is present and the file exists on disk; a
     * null or empty array gives null.
     */
    private IPath getFullPath(IPath[] paths, IPath relativePath) {
        if (paths != null && paths.length > 0 && paths[0] != null) {
            IPath fullPath = paths[0].append(relativePath);
            if (fullPath.toFile().exists()) {
                return fullPath;
            }
        }
        return null;
    }
    
    /**
     * Each classpath entry whose original path is a prefix of the deployed file triggers the
     * generator with a classpath built from that entry's index, so several matching entries cause
     * several generator runs.
     */
    @Override
    protected void replaceLocal(final IPath latestDeployed, IProgressMonitor monitor) throws MAKException {
        try {
            IPath relativePath = getRelativeClassPath();
            DatabaseInterfaceEntityContainer parent = (DatabaseInterfaceEntityContainer)getEntityContainer();
            M3ClassPathEntry[] classPaths = getMovexSystem().getClasspath();
            int len = classPaths.length;
            monitor.beginTask("Replacing local", len * 1000);
            for (int i = 0; i < len; i++) {
                M3ClassPathEntry classPath = classPaths[i];
                if (FileAndDirUtil.isPrefixOf(classPath.getOriginalPath(), latestDeployed)) {
                    FileObject fileObject = new JavaFileObject(getComponent().getName(), relativePath, latestDeployed);
                    parent.callGenerator(parent.generateClasspath(i, classPaths), fileObject, getFileResource(), new SubProgressMonitor(monitor, 1000));
                }
            }
        } catch (MAKException e) {
            throw new MAKException("Couldn't replace local DBI with " + latestDeployed, e);
        } finally {
            monitor.done();
        }
    }
    
    /**
     * Same container-relative path with the extension swapped, e.g. mvx/db/dta/FOO.x →
     * mvx/db/dta/FOO.class.
     */
    private IPath getRelativeClassPath() throws MAKException {
        return getContainerRelativePath().removeFileExtension().addFileExtension("class");
    }
    
    public boolean isDeployedToSandbox() {
        return false;
    }

    /**
     * Turns the container-relative path into a dotted name, e.g. mvx/db/dta/FOO.x →
     * mvx.db.dta.FOO.
     */
    @Override
    public String getQualifiedName() throws MAKException {
        return getContainerRelativePath().removeFileExtension().toString().replaceAll("/", "\\.");
    }

    /**
     * Throws unless the path resolves to an existing file in the source folder, so callers can
     * cast without checking.
     */
    @Override
    protected IFile getLocalJavaSourceFile(IPath relaticeJavaSourceFilePath) throws MAKException {
        IResource sourceFile=getSourceFolder().findMember(relaticeJavaSourceFilePath);
        if (sourceFile==null||!sourceFile.exists()||sourceFile.getType()!=IResource.FILE) {
            throw new MAKException("Could not find file " +relaticeJavaSourceFilePath.toOSString() +" in folder "+getSourceFolder().toString());
        }
        return (IFile) sourceFile;
    }

    @Override
    public void lock() throws MAKException {
        lockEntity();
    }

    @Override
    public void unlock() throws MAKException {
        unlockEntity();
    }

    /**
     * Callback for each file matched while collecting files for the ZIP.
     */
    private interface FileVisitor {
        void visit(final IFile file) throws MAKException;
    }

    /**
     * Only entities of the MVX component can have market modifications; any other component
     * answers false without querying.
     */
    @Override
    public boolean hasMarketModifications() {
        try {
            if (!"MVX".equals(getEntityContainer().getComponent().getName())) {
                return false;
            }
            
            // Only a true result is cached; null or false is looked up again on every call.
            if (m_marketModifications == null || !m_marketModifications.booleanValue()) {
                MovexSystem system = getMovexSystem();
                m_marketModifications = system.hasJavaMarketModifications(getContainerRelativePath());
            }
            return m_marketModifications;
        } catch (MAKException e) {
            LOGGER.error("Failed to list market modifications for " + this, e);
            return false;
        }
    }
    
    /**
     * Cached market-modification result; null until first queried.
     */
    private Boolean m_marketModifications; 
    
    
    @Override
    protected boolean isLockRequiredToSetAN() {
        return true;
    }

    /**
     * Package-visible so the anonymous resource visitor can reach it through the class name.
     */
    static final Logger LOGGER = Logger.getLogger(DatabaseInterfaceEntity.class);
    private static final String JAVA = ".java";
    private static final String CLASS = ".class";
    private static final String INNER_CLASS = "\\$Inst";
    /**
     * Literal form of the inner class suffix for file-name checks, while INNER_CLASS is the
     * regex-escaped form.
     */
    private static final String INNER_CLASS_STR = "$Inst";

    
}
