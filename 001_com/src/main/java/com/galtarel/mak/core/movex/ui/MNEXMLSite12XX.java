package com.galtarel.mak.core.movex.ui;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Net Extension site with "xml" files as master. View definition paths come from the system's
 * folders rather than from a stored deploy path.
 */
public final class MNEXMLSite12XX extends AbstractMovexUISite12XX implements MovexUISite {

	/**
	 * Site Type
	 */
	public static final String TYPE = "MNE_XML";

	/**
	 * Type Name
	 */
	public static final String TYPE_NAME = "Net Extension (.xml as master)";

	/**
	 * Extension for MNE Sites
	 */
	private static final String MNE_EXTENSION = "xml";
	private static final String LANGUAGE_FOLDER = "languages";
	private static final String VIEWDEF_FOLDER = "viewDefs";
	private static final String HELP_FOLDER = "help";

	private static final IPath FIELD_HELP_PATH = new Path("FieldHelp").append("xml");
	private String m_environment = null; // Holds the movex environment of the site

	/**
	 * Constructs an empty Movex Net Extension Web Site, with no paths set.
	 */
	public MNEXMLSite12XX() {
		super();
		// Clears any deploy path taken over from the superclass constructor.
		m_viewDefDeployPath = null;
	}

	/**
	 * Constructs a Movex Net Extension Web Site with paths set for viewDef, help
	 * and language.
	 * 
	 */
	public MNEXMLSite12XX(final MovexUISite site) {
		// Deploy path is cleared the same way as in the no-argument constructor.
		super(site);
		m_viewDefDeployPath = null;
	}

	/**
	 * Gets the path for field help files.
	 * 
	 * @param language  the language to get the objects from.
	 * @param component the full file name of the component
	 * @return the path for the language
	 */
	@Override
	public IPath getFieldHelpDeployPath(final String language, final String component) {

		// The last segment of the field help path is replaced by "env/<environment>/help". For
		// example, "/w/help" with environment "TST" gives "/w/env/TST/help". m_environment is set
		// only by load.
		final IPath path = getFieldHelpPath().removeLastSegments(1).append("env").append(m_environment).append("help") ;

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
	 * Fetches a list of Field Help objects from this Web Site.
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
	 * Fetches a list of Field Help objects from this Web Site.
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
		for (int j = 0; j < langFolders.length; j++) {
			final List<FieldHelpObject> fileObject = listFieldHelpFromComponents(langFolders[j], components, primaryKey,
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
	 * @param movexVersion       the version of the movex system.
	 * @param actionLogEntryPath the action log entry in a installation log file for
	 *                           a Field Help type file.
	 * @return an IPath, pointing to a field help object as described in the action
	 *         log entry.
	 */
	@Override
	public IPath getFieldHelpSPPath(final String movexVersion, final String component, final IPath actionLogEntryPath) {
		// Only the exact string "MVX" or a blank component skips the component folder. The root is
		// lowercase "help", and movexVersion is not used.
		if (component != null && component.length() > 0 && !"MVX".equals(component)) {
			return new Path("help").append(actionLogEntryPath.segment(0)).append(FIELD_HELP_PATH).append(component)
					.append(actionLogEntryPath.lastSegment());
		} else {
			return new Path("help").append(actionLogEntryPath.segment(0)).append(FIELD_HELP_PATH)
					.append(actionLogEntryPath.lastSegment());
		}
	}

	/**
	 * Left empty because deploy paths are not stored for view definitions here.
	 */
	protected void viewDefDeployPathHasBeenSet() {
	}

	/**
	 * Same layout as MNEXMLSite.load, and the dirty flag is cleared last because
	 * setViewDefSourcePath sets it.
	 */
	public void load(final IPath basePath, final String siteName, final String environment, final String version) {
		m_name = siteName;
		m_isMaster = false;
		m_environment = environment;
		setViewDefSourcePath(basePath.append("MVX").append(version).append("base").append("viewDefs"));
		m_languagePath = basePath.append("languages");
		m_fieldHelpPath = basePath.append("help");
		m_isDirty = false;
	}

	/**
	 * Gets the deploy path for view definition files.
	 * 
	 * @param fileName      the name of the view definition file
	 * @param system        the system to find the deploy path for
	 * @param componentName the module name of the component to deploy to.
	 * @param userName      the userName of the user that use realtime compile
	 * @return the IPath to a view definition file. Never return null, instead
	 *         return an empty path.
	 * @throws MAKException
	 */
	@Override
	public IPath getViewDefDeployPath(final String fileName, final MovexSystem system, final String componentName,
			final String userName) throws MAKException {

		IPath deployPath = m_viewDefSourcePath;

		// Takes the parent of the system's Java source path plus "viewDefs". For example,
		// "/r/env/TST/CRS/src" gives "/r/env/TST/CRS/viewDefs".
		deployPath = system.getDeployJavaSourcePath(componentName, userName).removeLastSegments(1)
				.append(VIEWDEF_FOLDER);

		// There is no extension test here. fileName needs at least two characters, and
		// "CRS100.xml" resolves to ".../viewDefs/CR/CRS100.xml".
		if (fileName != null && isValidPath(deployPath)) {
			return deployPath.append(fileName.substring(0, 2)).append(fileName);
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
		// The root is "Help" with a capital letter, unlike MNEXMLSite.
		IPath zipPath = new Path("Help").append(language).append(FIELD_HELP_PATH);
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
	 * 
	 * Produces the path for the fixes performed in the environment of the system.
	 */
	@Override
	protected IPath getViewDefFixPath(final String name, final MovexSystem system, final String component,
			final String pack) throws MAKException {

		if (name != null && component != null) {
			// Returns only the folder; name is not appended and there is no two-letter subfolder.
			// For example, root "/r", environment "TST", component "CRS" and pack "P1" give
			// "/r/env/TST/Fix/CRS/P1/viewDefs".
			IPath fixFolderPath = system.getRootPath().append("env").append(system.getEnvironmentName()).append("Fix").append(component).append(pack).append(VIEWDEF_FOLDER);
			return fixFolderPath;
		}
		return new Path("");
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#setAsMaster()
	 * 
	 * The view def source must be set and the deploy path cleaned
	 */
	@Override
	protected void setAsMaster() {

		// An existing source path is kept and a missing one becomes empty; the deploy path is
		// dropped.
		if (m_viewDefSourcePath == null) {
			m_viewDefSourcePath = new Path("");
		}
		m_viewDefDeployPath = null;
		m_isDirty = true;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#setAsDeploy()
	 * 
	 * The deploy path must be updated and the viewDef source cleaned
	 */
	@Override
	protected void setAsDeploy() {
		// The source path is dropped and a missing deploy path becomes empty.
		m_viewDefSourcePath = null;
		if (m_viewDefDeployPath == null) {
			m_viewDefDeployPath = new Path("");
		}
		m_isDirty = true;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#getViewDefDeployPath(
	 * java.lang.String)
	 * 
	 * For MNE sites the viewDefDeploy is never valid.
	 */
	@Override
	public IPath getViewDefDeployPath(MovexSystem system, String extension) throws MAKException {
		// Always an empty path, never null, whatever the extension or master state.
		return new Path("");
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#
	 * getViewDefSourceFileExtension()
	 */
	@Override
	public String getViewDefSourceFileExtension() {
		return MNE_EXTENSION;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#setViewDefDeployPath
	 * (org.eclipse.core.runtime.IPath)
	 */
	@Override
	protected void setViewDefDeployPath(final IPath path) {
		// On a master the given path is discarded so the deploy path stays null.
		if (isMaster()) {
			m_viewDefDeployPath = null;
		} else {
			m_viewDefDeployPath = path;
		}
		m_isDirty = true;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#setViewDefSourcePath
	 * (org.eclipse.core.runtime.IPath)
	 * 
	 * The viewDef source path is always set as given.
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

}
