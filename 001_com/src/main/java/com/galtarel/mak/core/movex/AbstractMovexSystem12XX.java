/*
 * Answers version-specific questions for one installed system: where language files and view
 * definitions live, how fix folders are named, and which paths can be cached. Language lookup goes
 * from listLanguagesFiles through fileExists into checkEnvFixPath and checklngPath, which fill two
 * result lists. A master XML file in the MAK languages folder wins over a .lng file, and
 * environment-fix results come before standard ones. View lookup goes from listViewDefinitions,
 * which checks the fix path before the source path, with getViewDefinitions dropping repeats by a
 * component/file-name key. getFnd and getVFixCache turn paths under the root into Cachable
 * entries, or return null when the path layout does not match.
 */
package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.local.Cachable;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.LanguageFileObject;
import com.galtarel.mak.core.movex.objects.ViewDefFileObject;
import com.galtarel.mak.core.movex.sp.ServicePack;
import com.galtarel.mak.core.movex.sp.ServicePack12XX;
import com.galtarel.mak.core.movex.tempfix.TempFix;
import com.galtarel.mak.core.movex.tempfix.TempFix12XX;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * An implementation of {@link com.galtarel.mak.core.movex.MovexSystem} for version 12XX.
 * <p>
 *
 */
public abstract class AbstractMovexSystem12XX extends AbstractMovexSystem {

	/**
	 * Constructor.
	 * @throws UnsupportedJavaVersionException if the running Java version is not supported
	 */
	protected AbstractMovexSystem12XX() throws UnsupportedJavaVersionException {
		// Passes on the superclass's check of the running Java version, which may throw
		// UnsupportedJavaVersionException.
		super();
	}

	@Override
	public final FileObject[] listLanguagesFiles(String name, IProgressMonitor monitor) {
		// A null filter means an exact lookup by name, with no prefix listing.
		return listLanguagesFiles(name, monitor, null);
	}

	/**
	 * Checks if a file exists
	 * @param uiSite
	 * @param result
	 * @param name
	 */
	public final void fileExists(MovexUISite uiSite, List<LanguageFileObject> result, String name) {
		// Needs a name of at least three characters, since its first three letters, upper-cased,
		// pick the component.
		IPath lngPath = uiSite.getLanguagePath();
		IPath masterXMLPath = new Path(name.toUpperCase()).addFileExtension("xml"); 	//$NON-NLS-1$
		IPath mPath = getMAKLanguagesPath(getEnvironmentName()).append(masterXMLPath);
		IPath relFilePath = new Path(name.toUpperCase()).addFileExtension("lng"); 		//$NON-NLS-1$
		IPath lPath = lngPath.append(relFilePath);
		// Stored paths are made relative to the parent of the language folder, so they keep the
		// language folder's own name as their first segment.
		IPath basePath = lngPath.removeLastSegments(1);

		String componentName = getLanguageComponent(name.substring(0,3).toUpperCase());

		// A master XML file in the MAK languages folder takes priority, and the .lng file is
		// checked only when no master exists.
		if(mPath.toFile().exists()) {
			LanguageFileObject object = new LanguageFileObject(
				componentName,
				mPath,
				mPath.removeFirstSegments(basePath.segmentCount()).setDevice(null));
			// Flags the entry as a master so that later checks can tell it apart from a plain .lng
			// entry.
			object.setIsMaster(true);
			result.add(object);
		} else if(lPath.toFile().exists()) {
			LanguageFileObject object = new LanguageFileObject(
				componentName,
				lPath,
				lPath.removeFirstSegments(basePath.segmentCount()).setDevice(null));
			result.add(object);
		}
	}

	@Override
	public final FileObject[] listViewDefinitions(String name, IProgressMonitor monitor) {
		// A null filter means an exact lookup by name, with no prefix listing.
		return listViewDefinitions(name, monitor, null);
	}

	@Override
	protected final String componentFromViewPath(String viewPath) {
		// Modify view path name
		String tmp = viewPath.substring(viewPath.indexOf("_") + 1); 	//$NON-NLS-1$

		String[] components = listComponents();
		// The first component whose name appears in the text wins, so the order from
		// listComponents decides between overlapping names.
		for (int i = 0; i < components.length; i++) {
			if (tmp.indexOf(components[i]) >= 0) {
				return components[i];
			}
		}
		// Let's try the default guess
		if (components.length > 0) {
			// With no match the last listed component is used.
			return components[components.length - 1];
		}
		// Nothing helped
		LOGGER.warn("No components found"); //$NON-NLS-1$
		return "MVX"; //$NON-NLS-1$
	}

	@Override
	public final String getViewDefFixFolderName(String componentName, String userName, String fixFolder) {
		StringBuffer folder = new StringBuffer("viewDef_"); //$NON-NLS-1$
		String env =  getEnvironmentName();
		// The environment name is added only when there is no user name, so the two never appear
		// together.
		if (userName == null && env != null && env.length() > 0) {
			folder.append(env).append("_"); //$NON-NLS-1$
		}
		// For example, component MVX, fix folder F1 and environment DEV with no user give
		// viewDef_DEV_MVX_F1, while user U1 gives viewDef_MVX_F1_U1.
		folder.append(componentName).append("_").append(fixFolder); //$NON-NLS-1$
		if (userName != null && userName.length() > 0) {
			folder.append("_").append(userName); //$NON-NLS-1$
		}
		return folder.toString();
	}

	@Override
	public final ServicePack createSP(IPath location, String suffix, boolean useBaseFormat, FileExistHandler handler) throws MAKException {
		// This version can only export service packs in its own format, so a request for the base
		// format fails before anything is created.
		if (useBaseFormat) {
			throw new MAKException(new StringBuilder("Exporting on base format is not supported for this version (").append(getVersion()).append(")")//$NON-NLS-1$//$NON-NLS-2$
					.toString());
		}
		return new ServicePack12XX(this, location, suffix);
	}

	@Override
	public final TempFix createTempFix(IPath destination, String prefix, String name, boolean useDeltaLanguage) {
		return new TempFix12XX(this, destination, prefix, name, useDeltaLanguage);
	}

	@Override
	public final boolean isViewDefUsabilitySupported() {
		return false;
	}

	@Override
	public final IPath getMEMFolder() {
		return getRootPath().append("tools").append("setup").append("ExtLog"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	@Override
	public final String getDefaultJavaCompliance() {
		return "1.4"; // Always 1.4 for class file compliance //$NON-NLS-1$
	}

	@Override
	protected final int supportedOperations() {
		// Reported to the superclass, which gives this value its meaning.
		return 2;
	}

	@Override
	public final IPath getMNEEnvFixPath(IPath languagePath) throws MAKException {
		// This version has no separate environment fix folder for view definitions, so the given
		// path is returned unchanged.
		return languagePath;
	}

	/**
	 *	Creates a language java file object from name and checks if they exist on disk, if they do,
	 *	then they are added to the list
	 */
	@Override
	public final FileObject[] listLanguagesFiles(String name, IProgressMonitor monitor, String filter) {
		// One unit of work; monitor.done in the finally block closes the task on every return
		// path.
		monitor.beginTask("List language files", 1); //$NON-NLS-1$

		try {
			// Without a filter, names shorter than eight characters are treated as partial names
			// and give no results.
			if (filter == null && name.length() < 8) {
				return EMPTY_FILEOBJECTS;
			}

			MovexUISite uiSite = null;
			try {
				// The master UI site supplies both the language folder and the deploy folder;
				// without it nothing can be located.
				uiSite = getMovexUISites().getMasterSite();
			} catch (MAKException ex) {
				LOGGER.error("Error getting UI master site", ex); //$NON-NLS-1$
				return EMPTY_FILEOBJECTS;
			}
			if (uiSite == null || isCanceled(monitor)) {
				return EMPTY_FILEOBJECTS;
			}

			List<FileObject> resultEnv = new ArrayList<FileObject>();
			List<FileObject> resultStd = new ArrayList<FileObject>();

			// The environment fix folder is searched first, then the standard language folder.
			IPath envFixPath = uiSite.getLanguageDeployPath(this);

			fileExists(uiSite, name, resultEnv, envFixPath, resultStd, filter);

			if (isCanceled(monitor)) {
				return EMPTY_FILEOBJECTS;
			}

			// At most one standard entry is added, and it goes after any environment entries.
			if (!resultStd.isEmpty()) {
				resultEnv.add(resultStd.get(0));
			}
			return resultEnv.toArray(new LanguageFileObject[resultEnv.size()]);

		} catch (MAKException ex) {
			// A failure is logged and an empty array is returned instead of throwing.
			LOGGER.error("Failed to list langugage files", ex); //$NON-NLS-1$
		} finally {
			monitor.done();
		}
		return new LanguageFileObject[0];
	}

	/**
	 * Checks if lng file exists
	 * @param uiSite	info about the site
	 * @param name often partial name of file
	 * @param resultEnv	the list to store the result
	 * @param envFixPath
	 * @param resultStd
	 * @param filter	filter
	 */
	public final void fileExists(MovexUISite uiSite, String name,
			List<FileObject> resultEnv, IPath envFixPath, List<FileObject> resultStd,
			String filter) {
		IPath lngPath = uiSite.getLanguagePath();
		IPath basePath = lngPath.removeLastSegments(1);
		IPath relFilePath = new Path(name.toUpperCase()).addFileExtension("lng"); 		//$NON-NLS-1$
		IPath masterXMLPath = new Path(name.toUpperCase()).addFileExtension("xml"); 	//$NON-NLS-1$

		String componentName = null;
		// With fewer than three characters the component stays null, but the file checks still
		// run.
		if(name.length() >= 3) {
			componentName = getLanguageComponent(name.substring(0,3).toUpperCase());
		}

		// ispPathOK is inherited, and each folder is searched only when it accepts that folder.
		if (ispPathOK(envFixPath)) {
			checkEnvFixPath(componentName, masterXMLPath, resultEnv, relFilePath, envFixPath, basePath,	filter);
		}

		if (ispPathOK(lngPath)) {
			// The standard folder is skipped when the environment search already found a master
			// XML, because that master file outranks any standard copy.
			if (resultEnv.isEmpty()|| !((LanguageFileObject)resultEnv.get(0)).isMasterXML())
				checklngPath(componentName, masterXMLPath, resultStd, relFilePath, lngPath, basePath);
		}
	}

	/**
	 * Checks if file exists in defined standard location
	 * @param componentName
	 * @param masterXMLPath
	 * @param resultStd
	 * @param relFilePath
	 * @param lngPath
	 * @param basePath
	 */
	public final void checklngPath(String componentName, IPath masterXMLPath,
			List<FileObject> resultStd, IPath relFilePath, IPath lngPath, IPath basePath) {
		// The master XML path does not depend on lngPath; it comes from the MAK languages folder
		// of the current environment.
		IPath mPath = getMAKLanguagesPath(getEnvironmentName()).append(masterXMLPath);
		IPath lPath = lngPath.append(relFilePath);

		if(mPath.toFile().exists()) {
			LanguageFileObject object = new LanguageFileObject(
			componentName,
			mPath,
			mPath.removeFirstSegments(basePath.segmentCount()).setDevice(null));
			object.setIsMaster(true);
			resultStd.add(object);
		}

		if(lPath.toFile().exists()) {
			LanguageFileObject object = new LanguageFileObject(
				componentName,
				lPath,
				lPath.removeFirstSegments(basePath.segmentCount()).setDevice(null));
			// When a master already heads the list, the .lng file is attached to it rather than
			// added as a second entry.
			if(resultStd.isEmpty()) {
				resultStd.add(object);
			} else {
				LanguageFileObject mObject = (LanguageFileObject)resultStd.get(0);
				mObject.setLngObject(object);
			}
		}
	}


	/**
	 *
	 * @param componentName
	 * @param masterXMLPath
	 * @param resultEnv
	 * @param relFilePath
	 * @param envFixPath
	 * @param basePath
	 * @param filter
	 */
	public final void checkEnvFixPath(String componentName, IPath masterXMLPath, List<FileObject> resultEnv,
			IPath relFilePath, IPath envFixPath, IPath basePath, String filter) {
		// As in checklngPath, the master lookup uses the MAK languages folder and not envFixPath;
		// only the .lng lookup uses envFixPath.
		IPath mPath = getMAKLanguagesPath(getEnvironmentName()).append(masterXMLPath);
		IPath lPath = envFixPath.append(relFilePath);

		if(mPath.toFile().exists()) {
			LanguageFileObject object = new LanguageFileObject(
				componentName,
				mPath,
				mPath.removeFirstSegments(basePath.segmentCount()).setDevice(null));
			object.setIsMaster(true);
			resultEnv.add(object);
		} else if (filter != null) {
			// With a filter and no exact master, every master XML file matching the filter in the
			// MAK languages folder is listed instead.
			resultEnv.addAll(getLanguages(getMAKLanguagesPath(getEnvironmentName()), basePath, filter));
		}

		// With a filter set, .lng files are never added here.
		if(filter == null && lPath.toFile().exists()) {
			LanguageFileObject object = new LanguageFileObject(
				componentName,
				lPath,
				lPath.removeFirstSegments(basePath.segmentCount()).setDevice(null));
			// When a master heads the list, the .lng file is attached to it rather than added as a
			// second entry.
			if(resultEnv.isEmpty()) {
				resultEnv.add(object);
			} else {
				LanguageFileObject mObject = (LanguageFileObject)resultEnv.get(0);
				mObject.setLngObject(object);
			}
		}
	}

	/**
	 * Gets the languages
	 * @param path	path to search
	 * @param basePath
	 * @param filter
	 * @return List<LanguageFileObject>
	 */
	private List<LanguageFileObject> getLanguages(IPath path, IPath basePath, final String filter) {

		List<LanguageFileObject> list = new ArrayList<LanguageFileObject>();

		File[] files = path.toFile().listFiles(
			new FilenameFilter() {
				@Override
				public boolean accept(File localDir, String localName) {
					// Matching ignores case: filter "crs" accepts CRS610.xml.
					String lowerName = localName.toLowerCase();
					String lowerFilter = filter.toLowerCase();
					// An empty filter accepts every entry in the folder, including entries that do
					// not end in xml.
					if("".equals(filter)) { //$NON-NLS-1$
						return true;
					} else if (lowerName.startsWith(lowerFilter) && lowerName.endsWith("xml")) { //$NON-NLS-1$
						return true;
					}
					return false;
				}
			}
		);

		// listFiles returns null when the path is not a readable directory, which the loop
		// condition allows for.
		for (int i = 0; files != null && i < files.length; i++) {
			IPath mPath = new Path(files[i].getAbsolutePath());
			// The first three letters of the file name pick the component, as in the exact-name
			// lookup.
			String component = getLanguageComponent(files[i].getName().substring(0, 3));
			LanguageFileObject object = new LanguageFileObject(
				component,
				mPath,
				mPath.removeFirstSegments(
					basePath.segmentCount()).setDevice(null));
			object.setIsMaster(true);
			list.add(object);
		}
		return list;
	}

	/**
	 * ListViewDefinitions
	 * @param name	view definition name
	 * @param monitor	progress monitor
	 * @param filter partial filename
	 * @return list of view definitions
	 */
	@Override
	public final FileObject[] listViewDefinitions(String name, IProgressMonitor monitor, String filter) {

		// Without a filter the name must be at least 4 characters
		if(name.length() < 4 && filter == null) {
			return EMPTY_FILEOBJECTS;
		}
		String ucName = name.toUpperCase();

		MovexUISite uiSite = null;

		try {
			uiSite = getMovexUISites().getMasterSite();
			if (uiSite == null) {
				LOGGER.warn("No UI site found"); //$NON-NLS-1$
				return EMPTY_FILEOBJECTS;
			}
			List<FileObject> result = new ArrayList<FileObject>();
			IPath srcPath = uiSite.getViewDefSourcePath();
			IPath[] viewPaths = getViewPath().toPathArray();
			IPath postfixPath = new Path(""); //$NON-NLS-1$
			if (filter == null) {
				// For example, name crs610 gives the relative file CR/CRS610 plus the site's
				// view-definition extension; the first two letters choose the subfolder.
				postfixPath = new Path(ucName.substring(0, 2))
						.append(ucName)
						.addFileExtension(uiSite.getViewDefSourceFileExtension());
			}

			monitor.beginTask("List view definitions", viewPaths.length); //$NON-NLS-1$

			// Because getMNEEnvFixPath returns its argument here, fixPath equals srcPath in this
			// class.
			IPath fixPath = getMNEEnvFixPath(srcPath);
			// Keys (component/file name) of definitions already listed, shared across all view
			// paths so that a file found in the fix folder is not listed again from the standard
			// folder.
			List<String> reference = new ArrayList<String>();

			for (int i = 0; i < viewPaths.length; i++) {

				if(isCanceled(monitor)) {
					return EMPTY_FILEOBJECTS;
				}

				IPath viewPath = viewPaths[i];

				if(filter == null) {
					// The fix folder copy is preferred; the source folder copy is used only when
					// no fix copy exists.
					IPath file = fixPath.append(viewPath).append(postfixPath);

					if(!file.toFile().exists()) {
						file = srcPath.append(viewPath).append(postfixPath);
					}

					if(file.toFile().exists()) {

						String component = componentFromViewPath(viewPath.lastSegment());
						// As with language files, the stored relative path keeps the source
						// folder's own name as its first segment.
						IPath basePath = srcPath.removeLastSegments(1);
						result.add(new ViewDefFileObject(
							component,
							file,
							file.removeFirstSegments(
								basePath.segmentCount()).setDevice(null)));
					}
				} else {

					// Check fix folder
					result.addAll(getViewDefinitions(reference, fixPath, srcPath, viewPath, filter, uiSite));

					// Check standard folder
					result.addAll(getViewDefinitions(reference, srcPath, srcPath, viewPath, filter, uiSite));
				}

				// One unit of work per view path, matching the total given to beginTask.
				monitor.worked(1);
			}

			return result.toArray(new FileObject[result.size()]);

		} catch (MAKException ex) {
			// A failure is logged and an empty array is returned instead of throwing.
			LOGGER.error("Error listing view definitions", ex); //$NON-NLS-1$
		} finally {
			monitor.done();
		}
		return EMPTY_FILEOBJECTS;
	}

	/**
	 * Get all applicable view definitions
	 * @param reference keys of view definitions already listed
	 * @param fixPath
	 * @param srcPath
	 * @param viewPath
	 * @param viewDefinitionName
	 * @param uiSite
	 * @return all applicable view definitions
	 */
	private List<FileObject> getViewDefinitions(List<String> reference, IPath fixPath,
			IPath srcPath, IPath viewPath, final String viewDefinitionName, final MovexUISite uiSite) {
		List<FileObject> list = new ArrayList<FileObject>();

		IPath file = fixPath.append(viewPath);
		File[] dirs = file.toFile().listFiles(
				new FilenameFilter() {

					@Override
					public boolean accept(File dir, String name) {
						// Only the first two characters of the requested name choose the
						// subfolders, matching how files are grouped; a name of one or two
						// characters is used whole.
						String filter = viewDefinitionName;
						if(viewDefinitionName.length() > 2) {
							filter = viewDefinitionName.substring(0,2);
						}
						return name.toLowerCase().startsWith(filter.toLowerCase());
					}

				}
		);
		for (int i = 0; dirs != null && i < dirs.length; i++) {
			File dir = dirs[i];

			if(dir.isDirectory()) {
				File[] files = dir.listFiles(
						new FilenameFilter() {

							@Override
							public boolean accept(File dir2, String name) {
								String extension = "xml"; //$NON-NLS-1$
								// Sites of type MNE keep view definitions as .mvx files, and other
								// site types use .xml.
								if("MNE".equals(uiSite.getType())) { //$NON-NLS-1$
									extension = "mvx"; //$NON-NLS-1$
								}

								// A file must start with its folder's two-letter prefix and with
								// the full requested name, ignoring case; for example, request CRS
								// in folder CR accepts CRS610.xml.
								if(name.toLowerCase().startsWith(dir.getName().toLowerCase().substring(0,2)) &&
										name.toLowerCase().startsWith(viewDefinitionName.toLowerCase()) &&
										name.toLowerCase().endsWith(extension)) {
									return true;
								}
								return false;
							}
						}
				);
				for (int j = 0; j < files.length; j++) {
					String component = componentFromViewPath(viewPath.lastSegment());
					IPath basePath = srcPath.removeLastSegments(1);
					IPath path = new Path(files[j].getAbsolutePath());
					// For example, component MVX and file CRS610.xml give the key MVX/CRS610.xml,
					// so the same file name under another component is still listed.
					String referenceKey = component+"/"+path.lastSegment(); //$NON-NLS-1$

					if(!reference.contains(referenceKey)) {
						list.add(new ViewDefFileObject(
							component,
							path,
							path.removeFirstSegments(
								basePath.segmentCount()).setDevice(null)));
						reference.add(referenceKey);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Get foundation cachable from parameter objectPath
	 * @param path
	 * @return Cachable
	 */
	@Override
	protected final Cachable getFnd(IPath path) {
		// Strips the device and the root's segments so that the checks below see a path relative
		// to the root.
		IPath relativePath = path.setDevice(null).removeFirstSegments(
			getRootPath().segmentCount()).makeRelative();
		// Foundation path: FND/<version>/...
		if(relativePath.segmentCount() == 4 && "FND".equals(relativePath.segment(0)) && relativePath.segment(1).equals(getVersion())) { //$NON-NLS-1$
			// A matching layout that does not exist on disk gives null, the same as a path that
			// does not match.
			if (path.toFile().exists()) {
				Cachable cachable = new Cachable(path, relativePath);
				// The javadoc folder sits two levels up: root/FND/V/a/b.jar gives
				// root/FND/V/javadoc, cached under FND/V/javadoc.zip in the MAK home cache.
				IPath javaDocPath = path.removeLastSegments(2)
					.append("javadoc"); //$NON-NLS-1$
				if (javaDocPath.toFile().exists()) {
					IPath relPath = relativePath.removeLastSegments(2)
						.append("javadoc.zip");	//$NON-NLS-1$
					Cachable javaDoc = new Cachable(javaDocPath, getMAKHomeCachePath().append(relPath), relPath);
					cachable.setJavaDoc(javaDoc);
				}
				return cachable;
			} else {
				return null;
			}
		}
		return null;
	}

	/**
	 * Creates the relative path of the cache zip file: the parent folder followed by
	 * the whole relative path with "/" replaced by "_" and a "zip" extension.
	 * @param relativePath relative path
	 * @return relative path of the cache zip file
	 */
	protected final IPath getBaseCacheFileRelativePath(IPath relativePath) {
		return relativePath.removeLastSegments(1).append(
				relativePath.toString().replaceAll("/", "_")) //$NON-NLS-1$ //$NON-NLS-2$
				.addFileExtension("zip"); //$NON-NLS-1$
	}

	@Override
	protected final Cachable getVFixCache(IPath targetPath) {

		IPath relativePath = targetPath.setDevice(null).removeFirstSegments(
				getRootPath().segmentCount()).makeRelative();

		// Primary version fix path
		if (relativePath.segmentCount() == 6
				&&
				"env".equals(relativePath.segment(0)) && //$NON-NLS-1$
				"Fix".equals(relativePath.segment(2)) && //$NON-NLS-1$
				"VFix".equals(relativePath.segment(4)) && //$NON-NLS-1$
				relativePath.segment(3).startsWith("bin")) { //$NON-NLS-1$

			// For example, env/E1/Fix/bin/VFix/a.jar gives
			// env/E1/Fix/bin/VFix/env_E1_Fix_bin_VFix_a.jar.zip.
			IPath relativeZipPath = getBaseCacheFileRelativePath(relativePath);
			IPath fileToCache = getMAKHomeCachePath().append(relativeZipPath);

			Cachable cachable = new Cachable(targetPath, fileToCache, relativeZipPath);
			return cachable;
		}
		return null;
	}

	@Override
	public final boolean isMIDataStructure(IPath dsFile) {
		// This version has no MI data structures, so every file is rejected.
		return false;
	}

	@Override
	public final boolean isMIProgram(IPath pgmFile) {
		// This version has no MI programs, so every file is rejected.
		return false;
	}
}
