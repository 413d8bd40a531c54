package com.galtarel.mak.core.movex.ui;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Net Extension site with "xml" files as master. View definitions always start from the source
 * path, and on a master they are mapped through system.getMNEEnvFixPath.
 */
public final class MNEXMLSite extends AbstractMovexUISite implements MovexUISite {

	public static final String TYPE = "MNE_XML";
	public static final String TYPE_NAME = "Net Extension (.xml as master)";
	private static final String MNE_EXTENSION = "xml";
	private static final IPath FIELD_HELP_PATH = new Path("FieldHelp").append("xml");
	/**
	 * Set only by load.
	 */
	private String m_environment = null; // Holds the movex environment of the site

	/**
	 * Constructs an empty Movex Net Extension Web site, with no language path set.
	 */
	public MNEXMLSite() {
		super();
	}

	/**
	 * Constructs a Movex Net Extension Web site with paths set for viewDef, help
	 * and language.
	 * 
	 * @param site
	 */
	public MNEXMLSite(final MovexUISite site) {
		super(site);
	}

	/**
	 * Gets the path for field help files.
	 * 
	 * @param language  the language for the field help files
	 * @param component the full file name of the component
	 * @return the path for the language
	 */
	@Override
	public IPath getFieldHelpDeployPath(final String language, final String component) {

		final IPath path = getFieldHelpPath();

		if (!path.isEmpty()) {

			if (component != null && component.trim().length() > 0 && !component.equalsIgnoreCase("MVX")) {
				return path.append(language).append(FIELD_HELP_PATH).append(component);
			} else {
				return path.append(language).append(FIELD_HELP_PATH);
			}

		} else {
			return new Path("");
		}
	}

	/**
	 * Fetches a list of Field Help objects from the site.
	 * 
	 * @param languages  is a list of languages to search, or null if they should be
	 *                   skipped.
	 * @param components is a list of components to search, or null if they should
	 *                   be skipped.
	 * @param object     define the object to be pick set to null if it should be
	 *                   skipped.
	 * @return an array containing Field Help objects. Never return null.
	 */
	@Override
	public FieldHelpObject[] listFieldHelpObjects(final String[] languages, final String[] components,
			final String object) {
		return listFieldHelpObjects(languages, components, object, object);
	}

	/**
	 * Fetches a list of Field Help objects from the site.
	 * 
	 * @param languages  is a list of languages to search, or null if they should be
	 *                   skipped.
	 * @param components is a list of components to search, or null if they should
	 *                   be skipped.
	 * @param primaryKey is the primary key (first letter) for the field help
	 *                   object.
	 * @param filter     if set to null it should be skipped.
	 * @return an array containing Field Help objects. Never return null.
	 */
	@Override
	public FieldHelpObject[] listFieldHelpObjects(final String[] languages, final String[] components,
			final String primaryKey, final String filter) {

		String[] langFolders = getFolders(m_fieldHelpPath, languages);
		final List<FieldHelpObject> fileObjects = new ArrayList<>();
		for (int i = 0; i < langFolders.length; i++) {
			final List<FieldHelpObject> fileObject = listFieldHelpFromComponents(langFolders[i], components, primaryKey,
					filter);
			fileObjects.addAll(fileObject);
		}
		return fileObjects.toArray(new FieldHelpObject[fileObjects.size()]);
	}

	/*
	 * Gets the path for field help files.
	 */
	@Override
	protected IPath getFieldHelpPath(final String language) {
		return m_fieldHelpPath.append(language).append(FIELD_HELP_PATH);
	}

	/**
	 * Gets the path for field help log entries in service pack installation logs.
	 * 
	 * @param movexVersion       the version of the movex system
	 * @param actionLogEntryPath the action log entry in a installation log file for
	 *                           a Field Help type file.
	 * @return an IPath, pointing to a field help object as described in the action
	 *         log entry.
	 */
	@Override
	public IPath getFieldHelpSPPath(final String movexVersion, final String component, final IPath actionLogEntryPath) {

		// Only the exact string "MVX" or a blank component skips the component folder.
		// movexVersion is not used and there is no version prefix. For example, entry
		// "GB/sub/CRS100.xml" with component "CRS" gives "Help/GB/FieldHelp/xml/CRS/CRS100.xml".
		if (component != null && component.length() > 0 && !"MVX".equals(component)) {
			return new Path("Help").append(actionLogEntryPath.segment(0)).append(FIELD_HELP_PATH).append(component)
					.append(actionLogEntryPath.lastSegment());
		} else {
			return new Path("Help").append(actionLogEntryPath.segment(0)).append(FIELD_HELP_PATH)
					.append(actionLogEntryPath.lastSegment());
		}
	}

	protected void viewDefDeployPathHasBeenSet() {
	}

	/**
	 * Gets the deploy path for view definition files.
	 * 
	 * @param fileName      the name of the view definition file
	 * @param system        the system to find the deploy path for
	 * @param componentName the componentName of the file for which we search the
	 *                      deploy path
	 * @param userName      the userName of the user that use realtime compile
	 * @return the IPath to a view definition file. If anything goes wrong we should
	 *         always return an empty Path.
	 * @throws MAKException
	 */
	@Override
	public IPath getViewDefDeployPath(final String fileName, final MovexSystem system, final String componentName,
			final String userName) throws MAKException {
		if (fileName != null && fileName.endsWith(MNE_EXTENSION)) {

			// Both master and deploy sites start from the source path; the deploy path is not read
			// here.
			IPath deployPath = m_viewDefSourcePath;

			if (isMaster()) {
				// Only a master is mapped into the environment fix location.
				deployPath = system.getMNEEnvFixPath(deployPath);
			}

			if (fileName != null && isValidPath(deployPath)) {
				// The name ends in "xml", so substring(0, 2) has enough characters.
				IPath folder = new Path(system.getViewDefDeployFolderName(componentName, userName))
						.append(fileName.substring(0, 2));
				return deployPath.append(folder).append(fileName);
			}
		}
		return new Path("");
	}

	/*
	 * Gets the movex user interface type.
	 */
	@Override
	public String getType() {
		return TYPE;
	}

	/*
	 * Gets the movex user interface type name.
	 */
	@Override
	public String getTypeName() {
		return TYPE_NAME;
	}

	public static IPath getFieldHelpTempfixPath(final String language, final String component,
			final String fileName) {
		// The root folder is lowercase "help", while getFieldHelpSPPath uses "Help".
		IPath zipPath = new Path("help").append(language).append(FIELD_HELP_PATH);
		if (!"MVX".equals(component)) {
			zipPath = zipPath.append(component);
		}
		zipPath = zipPath.append(fileName);
		return zipPath;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite#getViewDefFixPath(java.
	 * lang.String, com.galtarel.mak.core.movex.MovexSystem, java.lang.String)
	 */
	@Override
	protected IPath getViewDefFixPath(final String name, final MovexSystem system, final String component,
			final String pack) throws MAKException {

		IPath deployPath = m_viewDefSourcePath;

		if (name != null && isValidPath(deployPath)) {
			// Unlike getViewDefDeployPath, the mapping through getMNEEnvFixPath applies on deploy
			// sites too.
			IPath fixFolderPath = system.getMNEEnvFixPath(deployPath);
			// substring(0, 2) runs before the extension test, so name needs at least two
			// characters.
			IPath folder = new Path(system.getViewDefFixFolderName(component, null, pack))
					.append(name.substring(0, 2));
			if (name.endsWith(MNE_EXTENSION)) {
				return fixFolderPath.append(folder).append(name);
			}
		}

		return new Path("");
	}

	/*
	 * (non-Javadoc) with out
	 * com.galtarel.mak.core.movex.ui.MovexUISite#getViewDefDeployPath(java.lang.
	 * String, com.galtarel.mak.core.movex.MovexSystem)
	 * 
	 * If the site is master the function return the viewDefDeployPath resolved from
	 * the MNE environment default deploy path. For none MNE sites the viewDefDeploy
	 * path is as stated it can be null.
	 */
	@Override
	public IPath getViewDefDeployPath(MovexSystem system, String extension) throws MAKException {
		// The extension must not be null, and any extension other than "xml" gives null.
		if (!extension.equals(MNE_EXTENSION)) {
			return null;
		}
		if (isMaster()) {
			IPath srcPath = getViewDefSourcePath();
			// A missing or empty source path returns an empty path without calling the system.
			if (srcPath == null || srcPath.isEmpty()) {
				return new Path("");
			} else {
				return system.getMNEEnvFixPath(getViewDefSourcePath());
			}
		} else {
			return getViewDefDeployPath();
		}
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite#getViewDefSourceFileExtension
	 * ()
	 */
	@Override
	public String getViewDefSourceFileExtension() {
		return MNE_EXTENSION;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite#setViewDefDeployPath
	 * (org.eclipse.core.runtime.IPath)
	 * 
	 * sets the source path from the given path only if the source path is NOT SET!
	 */
	@Override
	protected void setViewDefDeployPath(final IPath path) {
		// This writes the source path, not the deploy path. It does so only when the given path is
		// valid and no valid source path exists yet; otherwise nothing changes and the dirty flag
		// stays as it was.
		if (isValidPath(path) && !isValidPath(m_viewDefSourcePath)) {
			m_viewDefSourcePath = path;
			m_isDirty = true;
		}
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite#setViewDefSourcePath
	 * (org.eclipse.core.runtime.IPath)
	 * 
	 */
	@Override
	protected void setViewDefSourcePath(final IPath path) {
		m_viewDefSourcePath = path;
		m_isDirty = true;
	}

	
	@Override
	public IPath getLanguageDeployPath(MovexSystem system) throws MAKException {
		// An unset or empty language path gives an empty path. On a master the path is mapped
		// through getLanguageEnvFixPath.
		IPath deployPath = getLanguagePath();
		if (	deployPath != null 
			&& 	!deployPath.isEmpty()) {
			if (isMaster()) {
				deployPath = system.getLanguageEnvFixPath(getLanguagePath());
			}
		} else {
			return new Path("");
		}
		return deployPath;
	}

	@Override
	public boolean isDirty() {
		return m_isDirty;
	}

	/**
	 * Resets the site as a non-master under basePath. For example, "/w" with version "12" gives
	 * viewDefs "/w/MVX/12/base/viewDefs", languages "/w/languages" and help "/w/help".
	 */
	public void load(final IPath basePath, final String siteName, final String environment, final String version) {
		m_name = siteName;
		m_isMaster = false;
		m_environment = environment;
		setViewDefSourcePath(basePath.append("MVX").append(version).append("base").append("viewDefs"));
		m_languagePath = basePath.append("languages");
		m_fieldHelpPath = basePath.append("help");
		// This must come after setViewDefSourcePath, which marks the site dirty.
		m_isDirty = false;
	}
}
