/*
 * Models one field help XML file of a component, whose language code comes from the name of the
 * folder that holds it. Deploying builds a FileTransaction with one copy per UI site that has a
 * deploy path, notifies team listeners, and runs the copies. It then copies any missing stylesheet
 * and script dependencies from the master site's field help folder into each target folder, logs
 * an action entry and may unlock. Deploy path lookups outside deployment use the master site only.
 * Status reads and updates go through a handler fetched from the factory for this entity's Movex
 * system on each call.
 */
package com.galtarel.mak.core.model.fieldhelp;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.model.AbstractEntity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatus;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatusHandler;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatusHandlerFactory;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatusProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.team.TeamListeners;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FileTransaction;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class FieldHelpEntity extends AbstractEntity {
	private static final Logger LOGGER = Logger.getLogger(FieldHelpEntity.class);

	private static final String DISPLAY_NAME = "Field Help";
	private static final String FH_STAND_TEMPL = "FH_Standards.xsn";
	private static final String FIELDHELP_TEMPL = "FieldHelp.xsn";

	/**
	 * Set from the parent folder name in the constructor; getLanguageCode recomputes it only while
	 * it is null.
	 */
	private String m_languageCode;

	/**
	 * 
	 * @param parent EntityContainer
	 * @param file IFile
	 */
	protected FieldHelpEntity(final EntityContainer parent, final IFile file) {
		super(parent, file, true);
		// A file in a folder named "GB" gets the language code "GB".
		m_languageCode = file.getParent().getName();
	}

	@Override
	public boolean isSandboxDeployable() {
		// Field help never goes to a sandbox; isDeployable ignores its flag and only checks that
		// the local file exists.
		return false;
	}

	@Override
	public boolean isDeployable(final boolean toSandbox) {
		return getFileResource().exists();
	}

	@Override
	protected void deployEntity(final String comment, final boolean toSandbox, final boolean releaseLock,
			final IProgressMonitor monitor, final ConsoleWriter consoleWriter) throws MAKException {
		// Progress is reported in steps of this many units: one per local phase, and three for the
		// listener sub-monitor.
		final int scale = 1000;
		monitor.beginTask("", 5 * scale);
		monitor.subTask("Gathering files");

		final IPath srcFile = getFileResource().getRawLocation();

		final MovexSystem system = getComponent().getProject().getMovexSystem();
		// directory to go through to get stylesheet files:
		final MovexUISite sourceSite = system.getMovexUISites().getMasterSite();

		final FileTransaction dt = new FileTransaction(monitor, consoleWriter);

		final MovexUISiteList uiSites = getUiSites(system);
		IPath path;
		IPath styleSheetFolderPath = sourceSite.getFieldHelpPath();
		boolean found = false;
		final Set<IPath> styleSheetPaths = new HashSet<IPath>();
		// Sites whose deploy path is empty are skipped, and only the master site gets a backup
		// path. Target folders go into a set, so stylesheets are copied once per distinct folder
		// even when sites share one.
		for (final Iterator<MovexUISite> iter = uiSites.iterator(); iter.hasNext();) {
			final MovexUISite site = iter.next();
			path = getDeployFilePath(site.getFieldHelpDeployPath(m_languageCode, getComponent().getName()));
			if (!path.isEmpty()) {
				dt.addTransaction(srcFile, path, getBackupPath(path, site), true);
				found = true;
				styleSheetPaths.add(path.removeLastSegments(1));
			}
		}
		monitor.worked(scale);

		// Failing here, before listeners run or anything is copied, leaves every site untouched.
		if (!found) {
			throw new MAKException("Could not find any deploy path for " + getResourceName());
		}

		// Listeners hear of a deploy only when it is not to a sandbox, and they hear of it before
		// the files are copied.
		if (!toSandbox) {
			// notify listeners
			TeamListeners.entityDeployed(this, new SubProgressMonitor(monitor, scale * 3));
		}

		monitor.subTask("Copying");
		dt.executeCopy();
		monitor.worked(scale);

		monitor.subTask("Copying stylesheets");
		// copyStyleSheet skips files that already exist, so stylesheets in a target folder are
		// never overwritten.
		for (final Iterator<IPath> styleSheetIter = styleSheetPaths.iterator(); styleSheetIter.hasNext();) {
			path = styleSheetIter.next();
			copyStyleSheet(system, path, styleSheetFolderPath);
		}
		monitor.worked(scale);

		monitor.subTask("Updating action log");
		addActionLogEntries(srcFile, comment, toSandbox);
		monitor.worked(scale);

		if (releaseLock) {
			monitor.subTask("Unlocking");
			unlock();
		}
		monitor.worked(scale);
	}

	/**
	 * Returns null for non-master sites, so only master deployments are backed up. For the master,
	 * if the field help path is /a/b/fh (three segments) and the deploy path is
	 * /a/b/fh/GB/ABC.xml, two leading segments are dropped and fh/GB/ABC.xml is appended to the
	 * backup root.
	 */
	private IPath getBackupPath(final IPath path, final MovexUISite site) {
		if (!site.isMaster()) {
			return null;
		}
		return getMovexSystem().getMakHomeBackupPath()
		.append(path.removeFirstSegments(site.getFieldHelpPath().segmentCount() - 1));
	}

	@Override
	public FileObject getFileObject() throws MAKException {
		return new FieldHelpObject(getComponent().getName(), getFileResource().getFullPath(), m_languageCode);
	}

	/**
	 * Get deploy path for the selected UI site
	 * @param path IPath of base deploy path
	 * @return IPath
	 */
	private IPath getDeployFilePath(final IPath path) {
		// An empty base path stays empty, and callers read that as "no deploy path". A base of
		// /x/GB with resource name ABC gives /x/GB/ABC.xml.
		if (!path.isEmpty()) {
			return path.append(getResourceName()).addFileExtension("xml");
		}
		return new Path("");
	}

	/**
	 * Add action log entry
	 * @param srcFile IPath
	 * @param comment String
	 * @param toSandbox boolean
	 */
	private void addActionLogEntries(final IPath srcFile, final String comment, final boolean toSandbox) {
		final ActionLogEntries entries = getActionLogEntries(toSandbox);
		// A null entry set means nothing is logged. Otherwise the entry path is the language code
		// plus the source file name, e.g. GB/ABC.xml.
		if (entries != null) {
			entries.add(ActionLogEntries.FIELDHELP, getComponent(), new Path(m_languageCode).append(srcFile.lastSegment()),
					comment);
			updateActionLog(entries);
		}
	}

	private MovexUISiteList getUiSites(final MovexSystem system) throws MAKException {
		final MovexUISiteList uiSites = system.getMovexUISites();
		// A null or empty site list stops deployment with an error naming the resource.
		if ((uiSites == null) || (uiSites.size() < 1)) {
			throw new MAKException("No UI site has been set. Unable to deploy field help " + getResourceName());
		}
		return uiSites;
	}

	/**
	 * Copy all style sheet files if they don't exist in the destination
	 * @param system MovexSystem
	 * @param destFolder IPath the path to where the files are to be copied to
	 * @param sourceFolder IPath the path from where the files are copied from
	 */
	public static void copyStyleSheet(final MovexSystem system, final IPath destFolder, final IPath sourceFolder) {
		// Copy failures are only logged as warnings, so a missing stylesheet never stops a deploy
		// or a fetch.
		final File[] fhDependencyFiles = getFHDependencyFiles(sourceFolder);
		for (final File file : fhDependencyFiles) {
			if (!destFolder.append(file.getName()).toFile().exists()) {
				copy(file, destFolder.toFile());
			}
		}
	}

	/**
	 * Copy Field Help templates from sourceFolder to destFolder.
	 * 
	 * @param sourceFolder the source folder
	 * @param destFolder   the destination folder
	 */
	public static void copyFHTemplates(final IPath sourceFolder, final IPath destFolder) {
		// Either template missing produces only a logged warning; the other is still copied.
		copy(sourceFolder.append(FH_STAND_TEMPL).toFile(), destFolder.toFile());
		copy(sourceFolder.append(FIELDHELP_TEMPL).toFile(), destFolder.toFile());
	}

	/**
	 * Copies File object into Directory in the filesystem.
	 * 
	 * @param src  File to copy from
	 * @param dest Destination directory to copy to
	 */
	private static void copy(final File src, final File dest) {
		// The IOException is swallowed after logging, so callers get no sign that the copy failed.
		try {
			FileUtils.copyFileToDirectory(src, dest);
		} catch (final IOException e) {
			LOGGER.warn("Stylesheet files not found. Check paths to Field help files", e);
		}

	}

	/**
	 * Returns an array of dependency files for a Field Help.
	 * 
	 * @return File[] an array of dependency files
	 */
	private static File[] getFHDependencyFiles(final IPath sourceFolder) {
		final File folder = sourceFolder.toFile();

		// Matches case-sensitive suffixes only, so "x.XSL" is not picked up.
		final File[] dependencyFiles = folder.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				if (name.endsWith(".xsl") || name.endsWith(".xsd") || name.endsWith(".css") || name.endsWith(".js")) {
					return true;
				}
				return false;
			}
		});
		// listFiles returns null when the folder does not exist or cannot be read; the empty array
		// lets callers loop over nothing.
		return dependencyFiles != null ? dependencyFiles : new File[0];
	}

	@Override
	public void delete(final IProgressMonitor monitor, final ConsoleWriter console, final boolean releaseLock) throws MAKException {
		try {
			deleteLocalResource(monitor, console);
			// With LPD enabled, an entity that has been deployed stays locked even when
			// releaseLock is true.
			if (releaseLock && (!LPD.isEnabled() || !hasBeenDeployed())) {
				unlock();
			}
		} catch (final MAKException e) {
			throw new MAKException("Failed to delete Field Help entity " + this, e);
		}
	}

	@Override
	public String getDisplayName() {
		return DISPLAY_NAME;
	}

	public String getLanguageCode() {
		// Fallback that takes the name of the folder holding the file; it runs only if the
		// constructor's value is null.
		if ((this.m_languageCode == null) && (m_file != null)) {
			this.m_languageCode = m_file.getLocation().removeLastSegments(1).lastSegment();
		}
		return this.m_languageCode;
	}

	@Override
	public String toString() {
		// For example, ABC.xml in folder GB prints as ABC.xml/GB.
		return getFileResource().getName() + "/" + m_languageCode;
	}

	@Override
	protected IPath getLatestDeployed() throws MAKException {
		// Only the master site is checked, and null means no deployed copy exists there yet.
		final IPath path = getDeployFilePath(getSourceSite().getFieldHelpDeployPath(m_languageCode, getComponent().getName()));
		if ((path != null) && path.toFile().exists()) {
			return path;
		}
		return null;
	}

	private MovexUISite getSourceSite() throws MAKException {
		final MovexSystem system = getMovexSystem();
		// Only a null list throws; an empty list is passed on to getMasterSite.
		final MovexUISiteList uiSites = system.getMovexUISites();
		if (uiSites != null) {
			return uiSites.getMasterSite();
		}
		throw new MAKException("No UI source site found");
	}

	@Override
	protected void replaceLocal(final IPath replacement, final IProgressMonitor monitor) throws MAKException {
		replaceFile(getFileResource(), replacement, monitor);
	}

	/**
	 * Create a field help entity id.
	 * @param langCode String
	 * @param newName String
	 * @return String
	 */
	public static String createID(final String langCode, final String newName) {
		// For example, ("GB", "ABC") gives GB/ABC.
		return new Path(langCode).append(newName).toString();
	}

	@Override
	public String getQualifiedName() throws MAKException {
		// The file extension is dropped, so GB/ABC.xml gives GB/ABC.
		return getLanguageCode() + "/" + getFileResource().getLocation().removeFileExtension().lastSegment();
	}

	@Override
	public String getPackage() throws MAKException {
		return getLanguageCode();
	}

	@Override
	public String getLocation() throws MAKException {
		return "base";
	}

	@Override
	public String getDeployPath() {
		IPath deployPath = null;
		try {
			// A missing site or lookup failure is logged and yields null instead of an exception.
			deployPath = getDeployFilePath(getSourceSite().getFieldHelpDeployPath(m_languageCode, getComponent().getName()));
			return deployPath.toOSString();
		} catch (final MAKException me) {
			LOGGER.error("Failed to get deploy path. Error:" + me.getMessage());
		}
		return null;

	}

	@Override
	protected IFile getLocalJavaSourceFile(final IPath relativeSourceFilePath) throws MAKException {
		return null;
	}

	@Override
	public void lock() throws MAKException {
		lockEntity();
	}

	@Override
	public void unlock() throws MAKException {
		unlockEntity();
	}

	@Override
	public boolean hasMarketModifications() {
		return false;
	}
	
	public FieldHelpStatusProperties getStatusProperties() throws MAKException {
		// Status is keyed by resource name, component name and language code.
		final FieldHelpStatusHandler statusHandler = FieldHelpStatusHandlerFactory.get(getMovexSystem());
		return statusHandler.getProperties(getResourceName(), getComponent().getName(), getLanguageCode());
	}
	
	public void updateStatus(final FieldHelpStatus status) throws MAKException {
		final FieldHelpStatusHandler statusHandler = FieldHelpStatusHandlerFactory.get(getMovexSystem());
		statusHandler.update(getResourceName(), getComponent().toString(), getLanguageCode(), status);
	}
	
	public void updateStatusInfo(final String maintPgm, final int maxLength, final String description) throws MAKException {
		final FieldHelpStatusHandler statusHandler = FieldHelpStatusHandlerFactory.get(getMovexSystem());
		statusHandler.update(getResourceName(), getComponent().getName(), getLanguageCode(), maintPgm, maxLength, description);
	}
	
	@Override
	protected boolean isLockRequiredToSetAN() {
		return true;
	}
}
