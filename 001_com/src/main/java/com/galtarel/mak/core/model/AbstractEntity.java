package com.galtarel.mak.core.model;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.actionlog.ActionID;
import com.galtarel.mak.core.actionlog.ActionIDFactory;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.actionlog.BlankActionID;
import com.galtarel.mak.core.actionlog.XActionID;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockInfo;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.util.CompilationVerifier;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileTransaction;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * Abstract implementation of functionality that is true for all entities.
 */
public abstract class AbstractEntity extends Observable implements Entity, Observer {
    private static final Logger LOGGER = Logger.getLogger(AbstractEntity.class);

    /**
     * Used as the plug-in id of statuses built by newCoreException. It is evaluated at class load.
     */
    private static final String ID = MAKCorePlugin.getDefault().getBundle().getSymbolicName();

    private final EntityContainer m_parent;

    private final boolean m_newEntity;

    protected final IFile m_file;

    private final String m_remoteSourceName;

    private String m_deployTime = "";

    /**
     * Never null after construction. BlankActionID stands for no A/N.
     */
    private ActionID m_actionNumber;

    private MovexSystem m_movexSystem;

    private Lock m_lock;

    private String m_currentDeployComment;

    /**
     * Constructor that loads the (persistent) properties of this Entity.
     * 
     * @param parent
     *            The parent EntityContainer
     * @param file
     *            The file representation of this Entity, may or may not exist
     * @param isLockRequired
     *            If true and the entity is not locked by the current user, the stored A/N is marked as an
     *            XActionID. If false the stored A/N is always used as it is.
     */
    protected AbstractEntity(EntityContainer parent, IFile file, boolean isLockRequired) {
        m_parent = parent;
        m_file = file;

        String remoteSource = "";
        String actionNumber = "";
        // Get persistent properties
        try {
            remoteSource = m_file.getPersistentProperty(EntityCst.PROPERTY_REMOTE_SOURCE);
            actionNumber = m_file.getPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER);
        }
        catch (CoreException e) {
            String msg = new StringBuilder("Could not load persistent entity properties from file object '")
                    .append(m_file).append("'.").toString();
            LOGGER.error(msg, e);
        }

        try {
            // A missing property (null) or a whitespace-only value means no A/N.
            if (actionNumber == null || actionNumber.trim().length() < 1) {
                m_actionNumber = new BlankActionID();
            }
            else {
                // This reaches getLock(), which resolves the movex system and calls
                // getQualifiedName() during construction whenever a stored A/N exists. The lock is
                // checked before isLockRequired, so the lookup also happens when no lock is
                // required.
                if (!this.getLockInfo().isLockedByCurrentUser() && isLockRequired) {
                    // The stored A/N is kept but wrapped as an XActionID because another user
                    // holds the lock.
                    m_actionNumber = new XActionID(actionNumber);
                }
                else {
                    m_actionNumber = ActionIDFactory.create(actionNumber);
                }
            }
        }
        catch (MAKException e) {
            LOGGER.error("Failed to init A/N for " + file, e);
            m_actionNumber = new BlankActionID();
        }

        // The entity is new only when no remote-source property is stored. If reading the
        // properties threw, remoteSource stays "", so the entity counts as existing.
        m_newEntity = (remoteSource == null);
        m_remoteSourceName = remoteSource;

    }

    public final IFile getFileResource() {
        return m_file;
    }

    public final String getRemoteSourceName() {
        return m_remoteSourceName;
    }

    /**
     * The fix (HFix, VFix or TFix) whose folder the remote source lies in, else base.
     * 
     * @param newEntityLocation the location of an entity that has no remote source yet
     * @return the location
     */
    protected final String getRemoteSourceLocation(String newEntityLocation) {
        String path2Source = getRemoteSourceName();
        if (path2Source == null) {
            return newEntityLocation;
        }
        // Checked in the order HFix, VFix, TFix, and the first match wins. indexOf > 0 ignores a
        // marker at position 0. A non-null path with no marker, including "", gives "base".
        if (path2Source.indexOf("HFix") > 0) {
            return "HFix";
        }
        if (path2Source.indexOf("VFix") > 0) {
            return "VFix";
        }
        if (path2Source.indexOf("TFix") > 0) {
            return "TFix";
        } else {
            return "base";
        }
    }

    /**
     * @return boolean Returns true if an Action Number has been set on this entity.
     */
    protected final boolean hasActionNumber() {
        return !m_actionNumber.isBlank();
    }

    /**
     * @return ActionID The ActionID that is associated to this entity.
     */
    public final ActionID getActionNumber() {
        return m_actionNumber;
    }

    /**
     * @return boolean Returns true if this entity is new and therefore not present on a remote system.
     */
    public final boolean isNewEntity() {
        return m_newEntity;
    }

    /**
     * @return EntityContainer The container that contains this entity.
     */
    public final EntityContainer getEntityContainer() {
        return m_parent;
    }

    /**
     * The argument is not stored. Lock state is always read from getLock(). This only notifies
     * observers so labels refresh.
     */
    public final void setLocked(boolean locked) {
        // Trigger label refresh
        setChanged();
        notifyObservers();
    }

    /**
     * Entries exist only for server deploys of an entity with an A/N. Callers treat null as "no
     * action log to update".
     */
    protected final ActionLogEntries getActionLogEntries(boolean toSandbox) {
        if (!toSandbox && hasActionNumber()) {
            return ActionLogEntries.create(isNewEntity());
        }
        return null;
    }

    protected final Component getComponent() {
        return m_parent.getComponent();
    }

    /**
     * Resolved from the project on first use and cached for the entity's lifetime.
     */
    public final MovexSystem getMovexSystem() {
        if (m_movexSystem == null) {
            m_movexSystem = getComponent().getProject().getMovexSystem();
        }
        return m_movexSystem;
    }

    protected final IPath getDeployJavaSourcePath(String userName) {
        return getMovexSystem().getDeployJavaSourcePath(getComponent().getName(), userName);
    }

    /**
     * {@inheritDoc}
     */
    public String getDeployPath() {
        try {
            IPath baseScrPath = getDeployJavaSourcePath("");
            // Any extension is replaced by .java. For example, a/B.xyz becomes a/B.java under the
            // source path for user "". A path failure yields "" instead of an exception.
            IPath relPath = getContainerRelativePath().removeFileExtension().addFileExtension("java");
            return baseScrPath.append(relPath).toPortableString();
        }
        catch (MAKException e) {
            return "";
        }
    }

    protected final IPath[] getDeployJavaBinaryPaths(String userName) {
        return getMovexSystem().getDeployJavaBinaryPaths(getComponent().getName(), userName);
    }

    /**
     * Null for server deploys. Sandbox paths are keyed by the project's Movex user ID.
     */
    protected final String getUserName(boolean toSandbox) {
        if (toSandbox) {
            return getComponent().getProject().getProperties().getMovexUserID();
        }
        return null;
    }

    /**
     * Returns the entity path relative from its {@link EntityContainer}.
     * 
     * @return The relative path.
     * @throws MAKException
     *             Thrown if the relilative path could not be found.
     */
    protected final IPath getContainerRelativePath() throws MAKException {
        return getEntityContainer().getContainerRelativePath(getFileResource());
    }

    /**
     * Returns a new path with a new file extension.
     * 
     * @param path
     *            relative path
     * @param newExtension
     *            the new file extension.
     * @return the path with the new file extension.
     */
    protected final IPath changeExtension(IPath path, String newExtension) {
        return path.removeFileExtension().addFileExtension(newExtension);
    }

    /**
     * Gets the object binary folder, including the folder for this component.
     * 
     * @return the binary folder.
     */
    public final IFolder getBinaryFolder() {
        return this.getBinaryFolder(Projects.getComponentProject(getComponent()));
    }

    /**
     * Gets the object binary folder, including the folder for this component.
     * 
     * @param project
     *            The Project which folder the binary folder exist it.
     * 
     * @return the binary folder.
     */
    public final IFolder getBinaryFolder(IProject project) {
        return project.getFolder("bin");
    }

    /**
     * Gets the object source folder, including the folder for this component.
     * 
     * @return the source folder.
     */
    protected final IFolder getSourceFolder() {
        return this.getSourceFolder(Projects.getComponentProject(getComponent()));
    }

    /**
     * Gets the object source folder, including the folder for this component.
     * 
     * @param project
     *            The Project which folder the folder exist it.
     * 
     * @return the source folder.
     */
    protected final IFolder getSourceFolder(IProject project) {
        return project.getFolder("src");
    }

    /**
     * {@inheritDoc} This method assures that the deploy time is set if deploying succedes Calls specific deploy
     * entity methods depending on if it's a deploy to sandox or not.
     */
    public final void deploy(String comment, boolean toSandbox, boolean releaseLock, IProgressMonitor monitor,
            ConsoleWriter console) throws MAKException {
        // Stored before any check, so getCurrentDeployComment returns it during deployEntity. It
        // stays set after a failure too.
        m_currentDeployComment = comment;
        try {
            if (toSandbox && !isSandboxDeployable()) {
                throw new MAKException("Sandbox deployment is not supported for " + this);
            }

            // The total is 10000 units. deployEntity gets 7000. The remaining 3000 are reported
            // only for sandbox deploys.
            int scale = 1000;
            monitor.beginTask("Deploying", (int) scale * 10);
            printStartDeployInfo(toSandbox, console);
            deployEntity(comment, toSandbox, releaseLock, new SubProgressMonitor(monitor, (int) scale * 7), console);
            // Reached only if deployEntity did not throw. If the HFix refresh then fails, the
            // deploy time is already updated although the deploy reports failure.
            setDeployTime(toSandbox);
            if (!toSandbox) {
                // Refresh linked folder on deploy to server
                getComponent().getProject().refreshLinkedFolders(new String[] { "HFix" });
            }
            else {
                monitor.worked((int) scale * 3);
            }
            console.info("Deployed OK");
        }
        catch (MAKException e) {
            // Both failure kinds are rethrown as MAKException naming this entity.
            throw new MAKException("Failed to deploy " + this, e);
        }
        catch (CoreException e) {
            throw new MAKException("Failed to deploy " + this, e);
        }
    }

    /**
     * Sets the deploy time to current time.
     * 
     * @param toSandbox
     *            - Adds "(Sandbox)" to deploy time, if true
     */
    private void setDeployTime(boolean toSandbox) {
        Date todayDate = new Date();
        // English day and month names regardless of the default locale. The sandbox suffix is
        // appended with no space before it.
        SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd HH:mm:ss yyyy z", Locale.ENGLISH);
        m_deployTime = sdf.format(todayDate);

        if (toSandbox) {
            m_deployTime = m_deployTime + "(Sandbox)";
        }
    }

    private void printStartDeployInfo(boolean toSandbox, ConsoleWriter console) {
        String mess = "Deploying " + this.getResourceName();

        if (toSandbox) {
            mess += " to sandbox";
        }

        console.info(mess);

    }

    /**
     * This method should contain the specific deployment action for the entity.
     * 
     * @param comment
     *            Deployment comment.
     * @param toSandbox
     *            Signals if it's deploying to sandbox.
     * @param releaseLock
     *            Signal if the solution should be unlocked after deploy.
     * @param monitor
     *            Progress monitor.
     * @param console
     *            Console used for messages.
     * @throws MAKException
     *             Thrown when something goes wrong.
     */
    protected abstract void deployEntity(String comment, boolean toSandbox, boolean releaseLock,
            IProgressMonitor monitor, ConsoleWriter console) throws MAKException;

    /**
     * Gets resource from the folder with relative path.
     * 
     * @param folder
     *            The folder in which to find the relative path.
     * @param relPath
     *            The path from the folder to the resource.
     * @return the resource object.
     */
    protected final IResource getFileResource(IFolder folder, IPath relPath) throws MAKException {
        // findMember returns null for a missing member. A folder at that path is also rejected.
        IResource resource = folder.findMember(relPath);
        if (resource != null && resource.exists() && resource.getType() == IResource.FILE) {
            return resource;
        }
        String msg = new StringBuilder("Could not find file \"").append(relPath.toOSString()).append(
                "\" in folder \"").append(folder.toString()).append("\".").toString();
        throw new MAKException(msg);
    }

    /**
     * Null entries is a no-op. Failures are only logged, so a deploy is not failed by the action
     * log.
     */
    protected final void updateActionLog(ActionLogEntries entries) {
        try {
            if (entries != null) {
                ActionLog log = ActionLogManager.getActionLog(this.getMovexSystem(), this.getActionNumber()
                        .getActionLogIDString());
                if (log == null) {
                    throw new MAKException("Failed find an A/N log matching id=" + this.getActionNumber());
                }

                log.addEntries(entries);
                log.save();
                Profiler.trace("Action log updated");
            }
        }
        catch (MAKException e) {
            LOGGER.error("Failed to add deployed entries to action log", e);
        }
    }

    /**
     * Removes a java source entry files from the sandbox.
     * 
     * @param relativeJavaFilePath
     *            The relative file path to the Java source file.
     * @param userName
     *            the user name that the files should be removed from.
     * @param console
     *            the console
     */
    protected final void removeJavaResourcesFromSandbox(IPath relativeJavaFilePath, String userName,
            ConsoleWriter console) {
        // A null or blank user skips cleanup entirely, with only a debug message.
        if (userName == null || userName.trim().length() < 1) {
            LOGGER.debug("No M3 user was set, aborting sandbox cleaning");
        }
        else {
            // The relative path gets a .java extension for the source and a .class extension for
            // each binary path. For example, a/Foo.xyz becomes a/Foo.java and a/Foo.class.
            IPath remoteJavaSourceSandboxPath = this.getDeployJavaSourcePath(userName).append(
                    relativeJavaFilePath.removeFileExtension().addFileExtension("java"));
            deleteSandboxFile(remoteJavaSourceSandboxPath.toFile(), console);
            IPath[] remoteJavaBinarySandboxPaths = this.getDeployJavaBinaryPaths(userName);
            for (int i = 0; i < remoteJavaBinarySandboxPaths.length; i++) {
                IPath fileToRemove = remoteJavaBinarySandboxPaths[i].append(relativeJavaFilePath.removeFileExtension()
                        .addFileExtension("class"));
                deleteSandboxFile(fileToRemove.toFile(), console);
            }
        }
    }

    private void deleteSandboxFile(File fileToDelete, ConsoleWriter console) {
        // Only a file that existed and was actually deleted is reported and triggers folder
        // cleanup. A failed delete is silent.
        if (fileToDelete.exists() && fileToDelete.delete()) {
            console.info("Removing from sandbox:");
            console.info(fileToDelete.getAbsolutePath() + " - OK");
            cleanFoldersInSandbox(new Path(fileToDelete.getParent()));
        }
    }

    /**
     * Deletes empty folders upward. It stops at the first non-empty folder, at a failed delete, or
     * at a folder named HFix (any case).
     */
    private void cleanFoldersInSandbox(IPath sandboxFolder) {
        if (sandboxFolder.toFile().list().length == 0) {
            // Empty folders are removed upwards, stopping at the "HFix" folder
            if (!sandboxFolder.lastSegment().equalsIgnoreCase("HFix")) {
                if (sandboxFolder.toFile().delete()) {
                    cleanFoldersInSandbox(new Path(sandboxFolder.toFile().getParent()));
                }
            }
        }
    }

    /**
     * Deletes the local resource.
     * 
     * @param monitor
     *            the monitor to monitor the operation
     * @param writer
     *            the console writer to write messages to
     */
    protected final void deleteLocalResource(IProgressMonitor monitor, ConsoleWriter writer) throws MAKException {
        try {
            // Forced delete that keeps local history.
            m_file.delete(true, true, monitor);
        }
        catch (CoreException e) {
            throw new MAKException("Failed to delete local resource for entity " + this.toString(), e);
        }
    }

    /**
     * Null when no member exists at the relative path.
     */
    public final IResource getActualResource() throws MAKException {
        try {
            IResource resource = ((IContainer) this.getEntityContainer().getActualResource())
                    .findMember(getContainerRelativePath());
            return resource;
        }
        catch (MAKException e) {
            throw new MAKException("Failed to find the real workspace resource for this entity", e);
        }
    }

    /**
     * Gets the path to the Action Number Backup file for the given absolute file path.
     * If the given file path is not valid for backup null will be returned.
     * 
     * @param originalPath
     *            the absolute file path for the file to back up
     * @param validForBackup
     *            flag that informs if the path is valid for backup or not
     * @return the full (absolute) path to the backup file
     *         holding the same name as the file to back up but within the backup folder
     */
    protected final IPath getBackupPath(IPath originalPath, boolean validForBackup) {
        // Returns null when no backup is wanted. deployJavaFiles passes !toSandbox, so sandbox
        // deploys never back up. This reads the m_movexSystem field directly, so getMovexSystem()
        // must have run first.
        if (!validForBackup) {
            return null;
        }
        IPath mvxRootPath = this.m_movexSystem.getRootPath();
        int matchingSegments = originalPath.matchingFirstSegments(mvxRootPath);
        // Drops the prefix shared with the root path plus two more segments. For example, with
        // root /m/sys and original /m/sys/a/b/c/X.java, 2 segments match, 4 are removed, and
        // c/X.java is appended to the backup path.
        IPath relPath = originalPath.removeFirstSegments(matchingSegments + 2).makeRelative();
        IPath backupFile = this.m_movexSystem.getMakHomeBackupPath().append(relPath);
        return backupFile;
    }

    /**
     * @return The name for this object without file extension.
     */
    protected final String getResourceName() {
        // For example, "Foo.java" becomes "Foo".
        return new Path(this.getFileResource().getName()).removeFileExtension().toString();
    }

    /**
     * {@inheritDoc}
     */
    public final String getDeployTime() {
        return m_deployTime;
    }

    /**
     * {@inheritDoc}
     */
    public final void setActionNumber(String anNumber) throws MAKException {
        // A held lock is required only if the subclass says so. Without it, a valid A/N is stored
        // as an XActionID. m_actionNumber is replaced before any log or lock update, because
        // isConnectedToAction, updateUserOnCurrentAction and hasMoreConnections read the field,
        // not the argument.
        try {
            Lock lock = getLock();

            ActionID newActionNumber = ActionIDFactory.create(anNumber);
            if (this.isLockRequiredToSetAN() && !lock.isLockedByCurrentUser() && newActionNumber.isValid()) {
                newActionNumber = new XActionID(anNumber);
            }

            ActionID oldActionNumber = this.getActionNumber();
            m_actionNumber = newActionNumber;

            // Compared as strings, so null-safe. The property is written and the action-log users
            // are synced only when the A/N text actually changes.
            if (!isEqual(newActionNumber.toString(), oldActionNumber.toString())) {
                // update action number file attribute
                if (exists(this.m_file)) {
                    this.m_file.setPersistentProperty(EntityCst.PROPERTY_ACTION_NUMBER, newActionNumber.toString());
                }

                // sync user name for lock data
                if (lock.isLockedByCurrentUser() && m_actionNumber.isValid()) {
                    udpdateUserOnAction(oldActionNumber);
                }

            }
            // update lock type
            if (lock.isLockedByCurrentUser() && (m_actionNumber.isValid() || !this.isConnectedToAction())) {
                lock.setActionNumber(m_actionNumber.getActionLogIDString());
            }
        }
        catch (CoreException e) {
            throw new MAKException("Failed to set A/N on entity " + getDisplayName(), e);
        }
    }

    protected abstract boolean isLockRequiredToSetAN();

    /**
     * Claims the new A/N's log for the current MAK user first. The previous log's user is reset
     * only when no other entity in the same environment still carries the old A/N.
     */
    private void udpdateUserOnAction(ActionID oldActionNumber) throws MAKException {
        updateUserOnCurrentAction();
        if (!oldActionNumber.isBlank()) {
            ActionLog log = ActionLogManager.getActionLog(getMovexSystem(), oldActionNumber.getActionLogIDString());
            if (log != null && !hasMoreConnections(oldActionNumber)) {
                resetUserOnPreviousAction(log);
            }
        }
    }

    private boolean exists(IFile file) {
        if (file != null && file.exists()) {
            return true;
        }

        return false;
    }

    private boolean isEqual(String string1, String string2) {
        if (string1 == string2) {
            return true;
        }
        if (string1 != null && string1.equals(string2)) {
            return true;
        }
        return false;
    }

    /**
     * Scans every entity of every project in this project's environment. m_actionNumber was
     * replaced before this runs, so this instance no longer matches the old A/N.
     */
    private boolean hasMoreConnections(ActionID actionNumber) {
        Project currentProject = this.getEntityContainer().getComponent().getProject();
        ConfigurationProperties cp = currentProject.getConfigurationProperties();
        List<Project> projects = Projects.listProjectsForEnvironment(cp.getEnvironmentId());
        for (Project project : projects) {
            List<Entity> entities = findConnectedEntities(actionNumber, project);
            if (!entities.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private List<Entity> findConnectedEntities(ActionID actionNumber, Project project) {
        List<Entity> entities = new ArrayList<Entity>();
        for (Component component : project.getComponents()) {
            entities.addAll(findConnectedEntities(actionNumber, component));
        }
        return entities;
    }

    private List<Entity> findConnectedEntities(ActionID actionNumber, Component component) {
        List<Entity> entities = new ArrayList<Entity>();
        for (EntityContainer container : component.getEntityContainers()) {
            entities.addAll(findConnectedEntities(actionNumber, container));
        }
        return entities;
    }

    private List<Entity> findConnectedEntities(ActionID actionNumber, EntityContainer container) {
        List<Entity> entities = new ArrayList<Entity>();
        for (Entity entity : container.getEntities()) {
            if (actionNumber.equals(entity.getActionNumber())) {
                entities.add(entity);
            }
        }
        return entities;
    }

    private void updateUserOnCurrentAction() throws MAKException {
        try {
            if (!this.m_actionNumber.isBlank()) {
                ActionLog log = ActionLogManager.getActionLog(getMovexSystem(), this.m_actionNumber
                        .getActionLogIDString());
                if (log == null) {
                    throw new MAKException("An A/N log matching " + this.m_actionNumber + " could not be found");
                }

                String user = MAKPreferences.getUser();
                if (this.userCanBeChanged(user, log)) {
                    log.setUser(user);
                }
            }
        }
        catch (MAKException e) {
            throw new MAKException("Failed to set A/N user for A/N=" + this.m_actionNumber, e);
        }
    }

    /**
     * A blank MAK user is an error. The log's user is left unchanged when it already equals the
     * new user, or when the log is in use by someone else.
     */
    private boolean userCanBeChanged(String newUser, ActionLog log) throws MAKException {
        if (newUser == null || newUser.trim().length() < 1) {
            throw new MAKException("No MAK user has been set in MAK Preferences");
        }

        if (newUser.equals(log.getUser())) {
            LOGGER.debug("A/N user is already the same as current MAK user");
            return false;
        }
        if (log.isInUse()) {
            LOGGER.debug("A/N=" + this.m_actionNumber + " is already in use by " + log.getUser()
                    + " and can not be set to be used by " + MAKPreferences.getUser());
            return false;
        }

        return true;
    }

    private void resetUserOnPreviousAction(ActionLog log) throws MAKException {
        try {
            // The user is cleared only while the log is still new and belongs to the current MAK
            // user. Otherwise the log keeps its user.
            if (log.isNew() && log.getUser().equals(MAKPreferences.getUser())) {
                log.setUser("");
            }
            else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("A/N=" + this.m_actionNumber + " has already been activated by "
                            + log.getUser() + ". The user can not be reset for this A/N");
                }
            }
        }
        catch (MAKException e) {
            throw new MAKException("Failed to clear A/N user for A/N=" + this.m_actionNumber, e);
        }
    }

    protected final void deleteFile(IResource resource, IProgressMonitor monitor) throws CoreException {
        if (resource != null && resource.getType() == IResource.FILE) {
            IFile file = (IFile) resource;
            // Forced delete without local history. Null and non-file resources are ignored.
            file.delete(true, false, monitor);
        }
    }

    /**
     * Creates a new core exception.
     * 
     * @param message
     *            the message to include in the exception
     * @param cause
     *            the throwable that caused the exception
     * @return The core exception.
     */
    protected final CoreException newCoreException(String message, Throwable cause) {
        IStatus status = new Status(IStatus.ERROR, ID, 0, message, cause);
        return new CoreException(status);
    }

    /**
     * Checks if the entity has been deployed.
     * {@inheritDoc}
     */
    public final boolean hasBeenDeployed() throws MAKException {
        try {
            IPath latestDeployed = getLatestDeployed();
            if (latestDeployed != null) {
                return true;
            }
            else {
                return false;
            }
        }
        catch (MAKException e) {
            throw new MAKException("Failed to check if this entity has been deployed", e);
        }
    }

    /**
     * Gets the latest deployed version of the resource.
     * 
     * @return the latest deployed path of the resource or null if not deployed
     * @throws MAKException
     */
    protected abstract IPath getLatestDeployed() throws MAKException;

    /**
     * {@inheritDoc}
     */
    public final void replaceWithLatestDeployed(IProgressMonitor monitor) throws MAKException {
        try {
            IPath latestDeployed = this.getLatestDeployed();
            if (latestDeployed != null) {
                replaceLocal(latestDeployed, monitor);
            }
        }
        catch (MAKException e) {
            throw new MAKException("Failed to the update workspace with latest (deployed) copy from HFix", e);
        }
    }

    /**
     * Replaces the object in the workspace with the one deployed to the server.
     * 
     * @param latestDeployed
     *            - the latest deployed version of the object
     * @param monitor
     *            - the monitor to report to
     * @throws MAKException
     *             - it the replacing fails
     */
    protected abstract void replaceLocal(IPath latestDeployed, IProgressMonitor monitor) throws MAKException;

    /**
     * Copies the contents from the remote file to the local resource.
     * 
     * @param localFile
     *            the local file to hold the contents of the remote file
     * @param remotePath
     *            the remote file
     * @param monitor
     *            the progress monitor to report to
     */
    protected final void replaceFile(IFile localFile, IPath remotePath, IProgressMonitor monitor) throws MAKException {

        InputStream is = null;
        try {
            is = new BufferedInputStream(new FileInputStream(remotePath.toFile()), 4096);
            localFile.setContents(is, true, true, monitor);

            Profiler.copiedFile(remotePath);
        }
        catch (FileNotFoundException e) {
            throw new MAKException("Failed to replace file " + localFile + " with " + remotePath, e);
        }
        catch (CoreException e) {
            throw new MAKException("Failed to replace file " + localFile + " with " + remotePath, e);
        }
        finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Created once and cached. This entity registers as the lock's observer only on creation, so
     * update() runs once per lock change.
     */
    protected final Lock getLock() throws MAKException {
        try {
            if (m_lock == null) {
                m_lock = LockManagerFactory.getInstance().getLockFor(getMovexSystem(),
                        getEntityContainer().getTypeName(), getComponent().getName(), getQualifiedName());
                m_lock.addLockStateChangeObserver(this);
            }
            return m_lock;
        }
        catch (MAKException e) {
            throw new MAKException("Failed to get lock information for this entity", e);
        }
    }

    public final LockInfo getLockInfo() throws MAKException {
        return getLock();
    }

    /**
     * The A/N is cleared before the lock is taken. lock() is called only when the lock is not
     * already held by the current user. If locking fails, the exception skips the observer
     * notification.
     */
    protected final void lockEntity() throws MAKException {
        LOGGER.info("Locking " + this.getDisplayName());
        try {
            setActionNumber("");
            if (!getLock().isLockedByCurrentUser()) {
                getLock().lock();
            }
        }
        catch (MAKException e) {
            throw new MAKException("Failed to lock " + this, e);
        }
        setChanged();
        notifyObservers();
    }

    /**
     * {@inheritDoc}
     */
    public abstract String getQualifiedName() throws MAKException;

    /**
     * Called by the lock on a state change. Touching the workspace resource raises a resource
     * change without altering contents, so views showing lock state refresh. Failures are only
     * logged.
     */
    public final void update(Observable o, Object arg) {
        try {
            IResource resource = getActualResource();
            if (resource != null) {
                resource.touch(new NullProgressMonitor());
            }
        }
        catch (MAKException e) {
            LOGGER.error("Failed to update lock status", e);
        }
        catch (CoreException e) {
            LOGGER.error("Failed to update lock status", e);
        }
    }

    /**
     * Checks the compiled class file for java errors.
     * 
     * @param relativePath
     *            the path to the class file, relative from the class folder.
     * @throws MAKException
     *             if the java is corrupt.
     */
    protected final void checkForJavaErrors(IPath relativePath) throws MAKException {
        try {
            IFolder binFolder = getBinaryFolder();
            IResource classFile = getClassFile(binFolder, relativePath);
            checkForCompilationErrors(binFolder, classFile);
        }
        catch (MAKException e) {
            throw new MAKException("Errors found when checking java errors for " + relativePath, e);
        }
    }

    private void checkForCompilationErrors(IFolder binFolder, IResource classFile) throws MAKException {
        try {
            CompilationVerifier.verifyClass(binFolder.getLocation(), classFile.getLocation());
        }
        catch (MAKException e) {
            // The message names the class file location without its extension and keeps the
            // verifier's exception as the cause.
            throw new MAKException(new StringBuffer(classFile.getLocation().removeFileExtension().toOSString())
                    .append(" has errors, please correct them to be able to deploy").append(
                            ".\nCheck the Problems view and/or logs for info about the error(s)").toString(), e);
        }
    }

    private IResource getClassFile(IFolder binFolder, IPath relativePath) throws MAKException {
        IResource classFileResource = binFolder.findMember(relativePath);
        if (classFileResource == null) {
            throw new MAKException("Could not find " + relativePath.toOSString() + " in "
                    + binFolder.toString());
        }
        return classFileResource;
    }

    /**
     * Gets a String line local timestampfor the file.
     * 
     * @param resource
     *            the resource to get last changed timestamp for
     * @return the timestamp as a formatted String
     */
    protected final String getFileDateString(IResource resource) {
        if (resource == null) {
            return "";
        }
        // The format is "(yyyy-MM-dd HH:mm:ss:SSS)" in local time, with a colon before the
        // milliseconds.
        return new StringBuilder("(").append(
                new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS").format(new Date(resource.getLocalTimeStamp())))
                .append(")").toString();
    }

    /**
     * Gets a list of all Projects that include a linked folder that targets
     * the specified IFolder
     * 
     * @param linkedFolder
     *            target IFolder
     * 
     * @return the Projects that link to the target folder
     */
    protected final IProject[] listUsedByProjects(IFolder linkedFolder) {
        // A project matches only when it has a linked folder of the same name at its root that
        // points to the same raw location. Null gives an empty array.
        if (linkedFolder == null) {
            return new IProject[0];
        }
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();

        IProject[] projects = workspaceRoot.getProjects();
        List<IProject> list = new ArrayList<IProject>();
        for (int i = 0; i < projects.length; i++) {
            IFolder folder = (IFolder) projects[i].findMember(linkedFolder.getName());
            if (folder == null || !folder.isLinked() || !folder.getRawLocation().equals(linkedFolder.getRawLocation())) {
                continue;
            }
            else {
                list.add(projects[i]);
            }
        }
        return list.toArray(new IProject[list.size()]);
    }

    /**
     * Checks if a generated file is up to date compared to the local file.
     * The check is done by looking at the last modified timestamp on the locale source file
     * and the one on the generated target file.
     * 
     * @param src
     *            - the source to compare to the target
     * @param bin
     *            - the target to check if it's up to Date
     * @return - flag that indicates if the target file is up to date or not.
     */
    protected final boolean isGeneratedFileUpToDate(IResource src, IResource bin) {
        // Equal timestamps count as up to date. File.lastModified gives 0 for a missing file, so a
        // missing src is always up to date and a missing bin is not.
        if (bin.getLocation().toFile().lastModified() >= src.getLocation().toFile().lastModified()) {
            return true;
        }
        return false;
    }

    /**
     * Does nothing unless the current user holds the lock. The lock is released before the A/N is
     * cleared, so setActionNumber("") skips the user sync and the lock update and only clears the
     * stored property.
     */
    protected final void unlockEntity() throws MAKException {
        Lock lock = getLock();
        if (lock.isLockedByCurrentUser()) {
            lock.unlock();
            setActionNumber("");
        }
    }

    /**
     * Copies the java source and class files to the sandbox or to the server depending on the toSandbox parameter.
     * Entries for the files will also be added to actionlog.m3 if entries are provided.
     * 
     * @param dt
     *            the file transactions that are performed as a group
     * @param entries
     *            the action log entries to update for any changed files
     * @param relativeSourceFilePath
     *            the path to the java source file, relative from the source folder
     * @param toSandbox
     *            true for deploy to sandbox. false for deploy to server
     * @param monitor
     *            the progress monitor to report to
     */
    protected final void deployJavaFiles(FileTransaction dt, ActionLogEntries entries, IPath relativeSourceFilePath,
            boolean toSandbox, String comment, IProgressMonitor monitor) throws MAKException {
        try {
            int scale = 1000;
            // Three steps of 1000 units each: gathering, verifying, copying.
            monitor.beginTask("", scale * 3);

            monitor.subTask("Gathering files");
            IFile localSourceFile = getLocalJavaSourceFile(relativeSourceFilePath);
            IPath destinationSourceFile = getDeployJavaSourcePath(this.getUserName(toSandbox)).append(
                    relativeSourceFilePath);
            // The source is registered in dt before the class file is verified, so a compile error
            // throws after the source transaction was added. The backup path is null for sandbox
            // deploys.
            dt.addTransaction(localSourceFile.getRawLocation(), destinationSourceFile, this.getBackupPath(
                    destinationSourceFile, !toSandbox), true);

            MovexSystem movexSystem = this.getMovexSystem();
            Component component = this.getComponent();
            // One action-log entry is added for the source, and one for each binary destination.
            // Null entries means no action log is kept.
            if (entries != null) {
                IPath actionLogPath = movexSystem.getActionLogEntryPathFromRealJavaPath(destinationSourceFile);
                entries.addFile(component, actionLogPath, comment);
            }

            IPath relativeClassFilePath = changeExtension(relativeSourceFilePath, "class");
            IFolder binFolder = getBinaryFolder();
            IPath localClassFile = getLocalClassFileLocation(binFolder, relativeClassFilePath);
            monitor.worked(scale);

            monitor.subTask("Checking for java errors");
            CompilationVerifier.verifyClass(binFolder.getLocation(), localClassFile);
            monitor.worked(scale);

            monitor.subTask("Copying files");
            // The same local class file is registered once for every binary path of the component.
            IPath[] destinationClassFiles = getDeployJavaBinaryPaths(this.getUserName(toSandbox));
            for (int i = 0; i < destinationClassFiles.length; i++) {
                IPath destinationClassFile = destinationClassFiles[i].append(relativeClassFilePath);
                dt.addTransaction(localClassFile, destinationClassFile, this.getBackupPath(destinationClassFile,
                        !toSandbox), true);

                if (entries != null) {
                    IPath actionLogPath = movexSystem.getActionLogEntryPathFromRealJavaPath(destinationClassFile);
                    entries.addFile(component, actionLogPath, comment);
                }
            }
            monitor.worked(scale);
        }
        catch (MAKException e) {
            throw new MAKException("Failed to deploy java files for " + this, e);
        }
    }

    protected final IPath getLocalClassFileLocation(IFolder binFolder, IPath relativeClassFilePath)
            throws MAKException {
        IResource classFile = binFolder.findMember(relativeClassFilePath);

        if (classFile == null) {
            throw new MAKException("Could not find " + relativeClassFilePath.toOSString() + " in "
                    + binFolder.getLocation().toOSString());
        }
        return classFile.getLocation();
    }

    protected final IFile getLocalClassFile(IFolder binFolder, IPath relativeClassFilePath)
            throws MAKException {
        IFile classFile = binFolder.getFile(relativeClassFilePath);

        if (classFile == null) {
            throw new MAKException("Could not find " + relativeClassFilePath.toOSString() + " in "
                    + binFolder.getLocation().toOSString());
        }
        return classFile;
    }

    /**
     * Checks if the provided resource is an existing data file.
     * 
     * @param resource
     *            The resource to check
     * @return True if and only if the resource is a file and exist.
     */
    protected final boolean isExistingFileResource(IResource resource) {
        if (resource != null && resource.exists() && resource.getType() == IResource.FILE) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Gets the local Java source file for this entity.
     * 
     * @return the Java source file
     */
    protected abstract IFile getLocalJavaSourceFile(IPath relativeSourceFilePath) throws MAKException;

    /**
     * A blank A/N returns false without touching the movex system. Otherwise the cached
     * m_movexSystem field is used, so getMovexSystem() must have been called before.
     */
    public final boolean isConnectedToAction() throws MAKException {
        ActionID actionNumber = getActionNumber();
        if (actionNumber.isBlank()) {
            return false;
        }
        else {
            return m_movexSystem.isConnected(actionNumber.getActionLogIDString(), getEntityContainer().getTypeName(),
                    getFileObject());
        }
    }

    /**
     * Never null. It returns the comment of the most recent deploy call, or "" before the first
     * one.
     */
    public final String getCurrentDeployComment() {
        if (m_currentDeployComment != null) {
            return m_currentDeployComment;
        }
        return "";
    }

    /*
     * (non-Javadoc)
     * @see com.galtarel.mak.core.model.Entity#getProject()
     */
    @Override
    public final Project getProject() {
        return this.getEntityContainer().getProject();
    }
}
