package com.galtarel.mak.core.movex.ui;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Net Extension site with "mvx" files as master sources and "xml" files as deployed files. Unlike
 * MEXSite, a master keeps its deploy path, so both paths can be set at once.
 */
public final class MNESite12XX extends AbstractMovexUISite12XX implements MovexUISite {

	public static final String TYPE = "MNE";
	public static final String TYPE_NAME = "Net Extension (.mvx as master)";
	private static final String MNE_EXTENSION = "xml";
	/**
	 * Inserted between language and component. For example, base "site/help", language "GB" and
	 * component "CRS" give "site/help/GB/FieldHelp/xml/CRS".
	 */
	private static final IPath FIELD_HELP_PATH = new Path("FieldHelp").append("xml");

	/**
	 * Constructs an empty Movex Net Extension Web Site, with no paths set.
	 */
	public MNESite12XX() {
		super();
	}

	/**
	 * Constructs a Movex Net Extension Web Site with paths set for viewDef, help
	 * and language.
	 *
	 */
	public MNESite12XX(final MovexUISite site) {
		super(site);
	}

	/**
	 * Gets the path for field help files.
	 *
	 * @param language  is the language to get the objects from.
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
		// A null folder list gives an empty array instead of an exception.
		if (langFolders != null) {

			for (int j = 0; j < langFolders.length; j++) {
				final List<FieldHelpObject> fileObject = listFieldHelpFromComponents(langFolders[j], components,
						primaryKey, filter);
				fileObjects.addAll(fileObject);
			}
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
		// For example, version "12" and entry "GB/sub/CRS100.xml" give
		// "MNE_12/Help/GB/FieldHelp/xml/CRS100.xml".
		return new Path("MNE_" + movexVersion).append("Help").append(actionLogEntryPath.segment(0))
				.append(FIELD_HELP_PATH).append(actionLogEntryPath.lastSegment());

	}

	/**
	 * Left empty because source and deploy paths are kept independently here.
	 */
	protected void viewDefDeployPathHasBeenSet() {
	}

	/**
	 * Gets the deploy path for view definition files.
	 *
	 * @param fileName      the name of the view definition file
	 * @param system        the system to find the deploy path for
	 * @param componentName the component of the file
	 * @param userName      the userName of the user that use realtime compile
	 * @return the IPath to a view definition file. If anything goes wrong we should
	 *         always return an empty Path.
	 */
	@Override
	public IPath getViewDefDeployPath(final String fileName, final MovexSystem system, final String componentName,
			final String userName) {

		// A valid deploy path is required even for the "mvx" branch, which uses the source path.
		// substring(0, 2) runs before the extension test, so fileName needs at least two
		// characters.
		if (fileName != null && isValidPath(m_viewDefDeployPath)) {
			IPath folder = new Path(system.getViewDefDeployFolderName(componentName, userName))
					.append(fileName.substring(0, 2));

			// "mvx" files resolve only on a master. On a deploy site they fall through to the
			// empty path.
			if (fileName.endsWith("mvx") && isMaster()) {
				return m_viewDefSourcePath.append(folder).append(fileName);
			} else if (fileName.endsWith("xml")) {
				return m_viewDefDeployPath.append(folder).append(fileName);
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
		// For example, language "GB", component "CRS" and file "x.xml" give
		// "MNE/GB/FieldHelp/xml/CRS/x.xml".
		IPath zipPath = new Path("MNE").append(language).append(FIELD_HELP_PATH);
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
			final String pack) {

		// Same rules as getViewDefDeployPath: a valid deploy path is needed for both branches, and
		// name must have at least two characters.
		if (name != null && isValidPath(m_viewDefDeployPath)) {
			IPath folder = new Path(system.getViewDefFixFolderName(component, null, pack))
					.append(name.substring(0, 2));

			if (name.endsWith("mvx") && isMaster()) {
				return m_viewDefSourcePath.append(folder).append(name);
			} else if (name.endsWith("xml")) {
				return m_viewDefDeployPath.append(folder).append(name);
			}
		}

		return new Path("");
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#setAsMaster()
	 *
	 * The view def source must be set
	 */
	@Override
	protected void setAsMaster() {

		// Unlike MEXSite, the deploy path is left as is, because "xml" files are still deployed
		// from a master.
		if (m_viewDefSourcePath == null) {
			m_viewDefSourcePath = new Path("");
		}
		m_isDirty = true;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#setAsDeploy()
	 *
	 * The viewDef source is cleaned
	 */
	@Override
	protected void setAsDeploy() {
		// The deploy path is untouched; only the source path is dropped.
		m_viewDefSourcePath = null;
		m_isDirty = true;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#getViewDefDeployPath(
	 * java.lang.String)
	 *
	 * For mvx files on a master site the source path is returned, for xml files the
	 * deploy path.
	 */
	@Override
	public IPath getViewDefDeployPath(MovexSystem system, String extension) {

		// The extension must not be null, since the "xml" test calls equals on it. "mvx" on a
		// deploy site and any other extension give null.
		if ("mvx".equals(extension) && isMaster()) {
			return getViewDefSourcePath();
		} else if (extension.equals("xml")) {
			return getViewDefDeployPath();
		}

		return null;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#
	 * getViewDefSourceFileExtension()
	 */
	@Override
	public String getViewDefSourceFileExtension() {
		return "mvx";
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#setViewDefDeployPath
	 * (org.eclipse.core.runtime.IPath)
	 */
	@Override
	protected void setViewDefDeployPath(final IPath path) {
		// Stored whether or not the site is master.
		m_viewDefDeployPath = path;
		m_isDirty = true;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite12XX#setViewDefSourcePath
	 * (org.eclipse.core.runtime.IPath)
	 *
	 * if master the viewDef source path is set as given, otherwise the source path
	 * is set to null
	 */
	@Override
	protected void setViewDefSourcePath(final IPath path) {

		if (isMaster()) {
			m_viewDefSourcePath = path;
		} else {
			m_viewDefSourcePath = null;
		}
		m_isDirty = true;
	}

	
	@Override
	public IPath getLanguageDeployPath(MovexSystem system) throws MAKException {
		return getLanguagePath();
	}

	@Override
	public boolean isDirty() {
		return m_isDirty;
	}

}
