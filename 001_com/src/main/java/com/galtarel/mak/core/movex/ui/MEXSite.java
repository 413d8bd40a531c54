package com.galtarel.mak.core.movex.ui;

import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FieldHelpObject;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Movex Explorer site. View definitions use the "mvx" extension. A master site keeps them only
 * under the source path with the deploy path null, and a deploy site does the reverse.
 */
public final class MEXSite extends AbstractMovexUISite12XX implements MovexUISite {

	public static final String TYPE = "MEX";
	public static final String TYPE_NAME = "Movex Explorer";
	private static final String MEX_EXTENSION = "mvx";

	/**
	 * Constructs an empty Movex Explorer Web site, with no language path set.
	 */
	public MEXSite() {
		super();
	}

	/**
	 * Constructs a Movex Explorer Web site with paths set for viewDef, help and
	 * language.
	 *
	 * @param site
	 */
	public MEXSite(final MovexUISite site) {
		super(site);
	}

	/**
	 * Gets the path for field help files. This method has no use in Movex Explorer
	 * (MEX) and will always return a empty Path.
	 *
	 * @param language  the language for the field help files
	 * @param component the component
	 * @return an empty path
	 */
	public IPath getFieldHelpDeployPath(final String language, final Component component) {
		// This overload ignores both arguments and always returns an empty path.
		return new Path("");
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

		// An empty base gives an empty path, so the result is never just a relative
		// "language/component" path.
		if (!path.isEmpty()) {

			// A blank component, or "MVX" in any case, gets no component folder. For example, base
			// "site/help", language "GB" and component "CRS" give "site/help/GB/CRS", while
			// component "mvx" gives "site/help/GB".
			if (component != null && component.trim().length() > 0 && !component.equalsIgnoreCase("MVX")) {
				return path.append(language).append(component);
			} else {
				return path.append(language);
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
	 * @param object     set to null if it should be skipped.
	 * @return an array containing Field Help objects. Never return null.
	 */
	@Override
	public FieldHelpObject[] listFieldHelpObjects(final String[] languages, final String[] components,
			final String object) {
		// The single object value is used both as the primary key and as the filter.
		return listFieldHelpObjects(languages, components, object, object);
	}

	/**
	 * Fetches a list of Field Help objects from the site.
	 *
	 * @param languages    is a list of languages to search, or null if they should
	 *                     be skipped.
	 * @param components   is a list of components to search, or null if they should
	 *                     be skipped.
	 * @param primaryKey   is the primary key (first letter) for the field help
	 *                     object.
	 * @param filterObject set to null if it should be skipped.
	 * @return an array containing Field Help objects. Never return null.
	 */
	@Override
	public FieldHelpObject[] listFieldHelpObjects(final String[] languages, final String[] components,
			final String primaryKey, final String filterObject) {

		String[] langFolders = getFolders(m_fieldHelpPath, languages);
		final List<FieldHelpObject> fileObjects = new ArrayList<>();
		// Results are concatenated in the order of the language folders.
		for (int i = 0; i < langFolders.length; i++) {
			final List<FieldHelpObject> fileObject = listFieldHelpFromComponents(langFolders[i], components, primaryKey,
					filterObject);
			fileObjects.addAll(fileObject);
		}
		return fileObjects.toArray(new FieldHelpObject[fileObjects.size()]);
	}

	/*
	 * Gets the path for field help files.
	 */
	@Override
	protected IPath getFieldHelpPath(final String language) {
		return m_fieldHelpPath.append(language);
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
		// Only the first and last segments of the log entry are kept. For example, version "12"
		// and entry "GB/sub/CRS100.mvx" give "MEX_12/Help/GB/CRS100.mvx".
		return new Path("MEX_" + movexVersion).append("Help").append(actionLogEntryPath.segment(0))
				.append(actionLogEntryPath.lastSegment());

	}

	/*
	 * The master site needs to be updated
	 */
	protected void viewDefDeployPathHasBeenSet() {
		// On a master the source path takes the value of the deploy path; on a deploy site nothing
		// changes.
		if (isMaster()) {
			m_viewDefSourcePath = m_viewDefDeployPath;
		}
	}

	/**
	 * Gets the deploy path for view definition files.
	 *
	 * @param fileName      the name of the view definition file
	 * @param system        the system to find the deploy path for
	 * @param componentName the componentName of the file for which we search the
	 *                      deploy path and folder name
	 * @param userName      the userName of the user that use realtime compile
	 * @return the IPath to a view definition file. If anything goes wrong we should
	 *         always return an empty Path.
	 */
	@Override
	public IPath getViewDefDeployPath(final String fileName, final MovexSystem system, final String componentName, final String userName) {

		// Only names ending in "mvx" resolve; any other name gives an empty path.
		if (	fileName != null 
			&& 	fileName.endsWith(MEX_EXTENSION)) {
			
			// The name ends in "mvx", so it has at least three characters and substring(0, 2)
			// cannot throw. The first two characters form a subfolder, so "CRS100.mvx" lands in
			// ".../CR/CRS100.mvx".
			IPath folder = new Path(system.getViewDefDeployFolderName(componentName, userName)).append(fileName.substring(0, 2));
			// A master reads from the source path because setAsMaster and setViewDefDeployPath
			// keep its deploy path null.
			IPath base = isMaster() ? m_viewDefSourcePath : m_viewDefDeployPath;
			if (isValidPath(base)) {
				return base.append(folder).append(fileName);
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

	/**
	 * Builds "MEX/<language>[/<component>]/<fileName>". Only the exact string "MVX" skips the
	 * component folder, unlike the case-insensitive test in getFieldHelpDeployPath.
	 */
	public static IPath getFieldHelpTempfixPath(final String language, final String component,
			final String fileName) {
		IPath zipPath = new Path("MEX").append(language);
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
	public IPath getViewDefFixPath(final String name, final MovexSystem system, final String component,
			final String pack) {

		if (name != null && name.endsWith(MEX_EXTENSION)) {
			// Unlike getViewDefDeployPath, the base here is always the deploy path, even on a
			// master site.
			IPath folder = new Path(system.getViewDefFixFolderName(component, null, pack)).append(name.substring(0, 2));
			if (isValidPath(m_viewDefDeployPath)) {
				return m_viewDefDeployPath.append(folder).append(name);
			}
		}
		return new Path("");
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite#setAsMaster()
	 *
	 * The view def source must be set and the deploy path cleaned
	 */
	@Override
	protected void setAsMaster() {

		// An existing source path is kept and a missing one becomes empty; the deploy path is
		// dropped so that only the source path applies.
		if (m_viewDefSourcePath == null) {
			m_viewDefSourcePath = new Path("");
		}
		m_viewDefDeployPath = null;
		m_isDirty = true;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite#setAsDeploy()
	 *
	 * The deploy path must be updated and the viewDef source cleaned
	 */
	@Override
	protected void setAsDeploy() {
		// Mirror of setAsMaster: the source path is dropped and a missing deploy path becomes
		// empty.
		m_viewDefSourcePath = null;
		if (m_viewDefDeployPath == null) {
			m_viewDefDeployPath = new Path("");
		}
		m_isDirty = true;
	}

	/*
	 * (non-Javadoc) with out
	 * com.galtarel.mak.core.movex.ui.MovexUISite#getViewDefDeployPath(java.lang.
	 * String, com.galtarel.mak.core.movex.MovexSystem)
	 *
	 * If the site is master then the deploy path does not exist for the site.
	 */
	@Override
	public IPath getViewDefDeployPath(MovexSystem system, String extension) {

		// The extension must not be null. Any extension other than exactly "mvx" gives null, not
		// an empty path.
		if (!extension.equals(MEX_EXTENSION)) {
			return null;
		}

		if (isMaster()) {
			return getViewDefSourcePath();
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
		return MEX_EXTENSION;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite#setViewDefDeployPath
	 * (org.eclipse.core.runtime.IPath)
	 *
	 */
	@Override
	protected void setViewDefDeployPath(final IPath path) {
		// On a master the given path is discarded so the deploy path stays null, but the site is
		// still marked dirty.
		if (isMaster()) {
			m_viewDefDeployPath = null;
		} else {
			m_viewDefDeployPath = path;
		}
		m_isDirty = true;
	}

	/*
	 * (non-Javadoc)
	 * com.galtarel.mak.core.movex.ui.AbstractMovexUISite#setViewDefSourcePath
	 * (org.eclipse.core.runtime.IPath)
	 *
	 * if master the viewDef source path is set as given, otherwise the source path
	 * is set to null
	 */
	@Override
	protected void setViewDefSourcePath(final IPath path) {

		// On a deploy site the given path is discarded so the source path stays null.
		if (isMaster()) {
			m_viewDefSourcePath = path;
		} else {
			m_viewDefSourcePath = null;
		}
		m_isDirty = true;
	}


	@Override
	public IPath getLanguageDeployPath(MovexSystem system) throws MAKException {
		// The language path is returned unchanged, and system is not used.
		return getLanguagePath();
	}

	@Override
	public boolean isDirty() {
		return m_isDirty;
	}
}
