/*
 * Maps local Movex folder layouts to deploy, source, cache and fix paths, and finds view
 * definition and language files, preferring environment fix copies over standard copies. Cache
 * checks strip the root folder from a target path and test its segments to decide what can be
 * zipped into the local cache. The environment fix folder is named "Env_<ip>_<port>": the IP comes
 * from an optional mapping.properties file and the port from the M3 runtime. The IP, the port and
 * the folder name are each computed on first use and then reused for the life of the object.
 */
package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.local.Cachable;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.api.M3APIRuntime;
import com.galtarel.mak.core.movex.base.BasePack;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.LanguageFileObject;
import com.galtarel.mak.core.movex.objects.ViewDefFileObject;
import com.galtarel.mak.core.movex.sp.ServicePack;
import com.galtarel.mak.core.movex.sp.ServicePack15XX;
import com.galtarel.mak.core.movex.tempfix.TempFix;
import com.galtarel.mak.core.movex.tempfix.TempFix15XX;
import com.galtarel.mak.core.movex.ui.MNEXMLSite;
import com.galtarel.mak.core.movex.ui.MNEXMLSite12XX;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.util.Address;
import com.galtarel.mak.core.util.FilePaths;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public abstract class AbstractMovexSystem13XX extends AbstractMovexSystem {
	private static final String FIELDHELP_TEMPLATE = "FieldHelpB5.xml";

	/**
	 * Set by the first lookupIP call, the fallback IP included; later calls return it and ignore
	 * their mapping file and address, so changes to either are not seen again.
	 */
	private String m_mappedIP;
	/**
	 * Zero means not loaded yet; only a positive value is kept, so a non-positive result is
	 * fetched from the runtime again on the next call.
	 */
	private int m_viewDefPort;
	/**
	 * Set by the first getMNEEnvFixPath call that has an existing source path and reused for every
	 * later source path, whatever its parent folder.
	 */
	private String m_fixesFolder;

	/**
	 * @throws UnsupportedJavaVersionException
	 *             If wrong Java runtime used
	 */
	protected AbstractMovexSystem13XX() throws UnsupportedJavaVersionException {
		super();
	}

	@Override
	public abstract String getVersion();

	@Override
	public final IPath[] getDeployJavaBinaryPaths(final String componentName, final String userName) {
		if (userName != null && userName.length() != 0) {
			return new IPath[] { getDeployJavaPath(componentName).append(userName).append("bindbg") };
		}
		return new IPath[] { getDeployJavaPath(componentName).append("bindbg") };
	}

	@Override
	protected final FilePaths parseSourcePathsFromClassPaths(final IPath[] classPaths) {
		List<IPath> sourcePaths = new ArrayList<IPath>();
		for (int i = 0; i < classPaths.length; i++) {
			if ("bindbg".equalsIgnoreCase(classPaths[i].lastSegment())) {
				IPath sourcePath = classPaths[i].removeLastSegments(1).append("src");
				sourcePaths.add(sourcePath);
			}
		}
		return new FilePaths(sourcePaths.toArray(new IPath[sourcePaths.size()]));
	}

	@Override
	public final String[] getFHStylesheet() {
		// A new array is built on each call, so callers may change it without affecting later
		// calls.
		String[] styleSheetFiles = new String[] { "FieldHelpB5.xsl", "FieldHelpB5.xsd", "fieldHelpB5.css",
				"ProgramReference.js" };
		return styleSheetFiles;
	}

	@Override
	public final String getFHTemplate() {
		return FIELDHELP_TEMPLATE;
	}

	@Override
	protected final IPath[] getJavaBinaryPathsFromFix(String component, String fix) {
		return new IPath[] { getComponentFixPath(component).append(fix).append("bindbg") };
	}

	@Override
	public final MovexUISite[] listSupportedUITypes() {
		return new MovexUISite[] { new MNEXMLSite() };
	}

	@Override
	protected final Cachable getVFixCache(final IPath targetPath) {
		// Removes the device and as many leading segments as the root has, so the test relies on
		// targetPath lying under the root; with root "C:/mvx", "C:/mvx/env/E1/Fix/CMP/VFix/bindbg"
		// becomes "env/E1/Fix/CMP/VFix/bindbg", which passes.
		IPath relativePath = targetPath.setDevice(null).removeFirstSegments(getRootPath().segmentCount()).makeRelative();
		if (relativePath.segmentCount() == 6 && relativePath.segment(0).equals("env")
				&& relativePath.segment(2).equals("Fix") && relativePath.segment(4).equals("VFix")
				&& relativePath.segment(5).startsWith("bin")) {
			IPath relativeZipPath = getBaseCacheFileRelativePath(relativePath);
			IPath fileToCache = getMAKHomeCachePath().append(relativeZipPath);
			Cachable cachable = new Cachable(targetPath, fileToCache, relativeZipPath);
			return cachable;
		}
		// Null tells the caller the path is not a VFix binary folder and is not cached here.
		return null;

	}

	@Override
	protected final Cachable getFnd(final IPath path) {
		// Unlike getBase and getVFixCache, this also requires the path to exist on disk and allows
		// any depth of three or more segments under "FND".
		IPath relativePath = path.setDevice(null).removeFirstSegments(getRootPath().segmentCount()).makeRelative();
		if (relativePath.segmentCount() >= 3 && relativePath.segment(0).equals("FND")) {
			if (path.toFile().exists()) {
				Cachable cachable = new Cachable(path, relativePath);
				// Check for JavaDoc
				IPath javaDocPath = path.removeLastSegments(1).append("javadoc");
				if (javaDocPath.toFile().exists()) {
					IPath relPath = relativePath.removeLastSegments(1).append("javadoc.zip");
					Cachable javaDoc = new Cachable(javaDocPath, getMAKHomeCachePath().append(relPath), relPath);
					cachable.setJavaDoc(javaDoc);
				}
				return cachable;
			}
		}
		return null;
	}

	@Override
	protected final Cachable getBase(final IPath targetPath) {
		IPath relativePath = targetPath.setDevice(null).removeFirstSegments(getRootPath().segmentCount()).makeRelative();
		// Needs exactly "MVX/<version>/<folder>/bin*", with the second segment equal to
		// getVersion(); unlike getFnd it does not check that the folder exists.
		if (relativePath.segmentCount() == 4 && relativePath.segment(0).equals("MVX")
				&& relativePath.segment(1).equals(getVersion()) && relativePath.segment(3).startsWith("bin")) {
			IPath relativeZipPath = getBaseCacheFileRelativePath(relativePath);
			IPath fileToCache = getMAKHomeCachePath().append(relativeZipPath);
			Cachable cachable = new Cachable(targetPath, fileToCache, relativeZipPath);
			return cachable;
		}
		return null;
	}

	private IPath getBaseCacheFileRelativePath(final IPath relativePath) {
		// Builds a zip name from the whole relative path: "MVX/13/CMP/bindbg" becomes
		// "MVX/13/CMP/MVX_13_CMP_bindbg.zip", so folders that share a last segment still get
		// distinct cache files.
		return relativePath.removeLastSegments(1).append(relativePath.toString().replaceAll("/", "_"))
				.addFileExtension("zip");
	}

	@Override
	public ServicePack createSP(final IPath location, final String suffix, final boolean useBaseFormat,
			final FileExistHandler handler) {
		// The base format uses the handler and ignores the suffix; the other format uses the
		// suffix and ignores the handler.
		if (useBaseFormat) {
			return new BasePack(this, location, handler);
		} else {
			return new ServicePack15XX(this, location, suffix);
		}
	}

	@Override
	public TempFix createTempFix(final IPath destination, final String prefix, final String name,
			final boolean useDeltaLanguage) {
		return new TempFix15XX(this, destination, prefix, name, useDeltaLanguage);
	}

	@Override
	public final FileObject[] listViewDefinitions(final String name, final IProgressMonitor monitor) {
		// Passes the name as the filter, so the filter is non-null unless the name is, and the
		// folder-scan branch of the three-argument form is taken.
		return listViewDefinitions(name, monitor, name);
	}

	@Override
	public FileObject[] listViewDefinitions(final String name, final IProgressMonitor monitor, final String filter) {
		// Short names are rejected only when there is no filter; this also guarantees the
		// two-character substring below has at least four characters to take from.
		if (name.length() < 4 && filter == null) {
			return EMPTY_FILEOBJECTS;
		}
		String ucName = name.toUpperCase();
		MovexUISite uiSite = null;
		try {
			uiSite = getMovexUISites().getMasterSite();
			if (uiSite == null) {
				LOGGER.warn("No UI site found");
				return EMPTY_FILEOBJECTS;
			}

			List<FileObject> result = new ArrayList<>();
			IPath srcPath = uiSite.getViewDefSourcePath();
			IPath[] viewPaths = getViewPath().toPathArray();

			IPath postfixPath = new Path("");
			if (filter == null) {
				// For name "mms001" and extension "x" the suffix is "MM/MMS001.x": a two-letter
				// folder named from the upper-cased name, then the file.
				postfixPath = new Path(ucName.substring(0, 2)).append(ucName).addFileExtension(uiSite.getViewDefSourceFileExtension());
			}
			monitor.beginTask("List view definitions", viewPaths.length);
			// Yields an empty path when the source folder is missing, and can throw MAKException
			// while resolving the fixes folder name, which ends the whole listing with an empty
			// result.
			IPath fixPath = getMNEEnvFixPath(srcPath);
			// Shared across all view paths and both scans, keyed "component/filename", so the
			// first copy found wins and later copies with the same key are skipped.
			List<String> reference = new ArrayList<>();
			for (int i = 0; i < viewPaths.length; i++) {
				if (isCanceled(monitor)) {
					return EMPTY_FILEOBJECTS;
				}
				IPath viewPath = viewPaths[i];
				// Prefer env fix instead of source
				if (filter == null) {
					// The environment fix copy is tried first, and the source copy is used only
					// when no fix file exists.
					IPath file = fixPath.append(viewPath).append(postfixPath);
					if (!file.toFile().exists()) {
						file = srcPath.append(viewPath).append(postfixPath);
					}
					if (file.toFile().exists()) {
						String component = componentFromViewPath(viewPath.lastSegment());
						IPath basePath = srcPath.removeLastSegments(1);
						// The relative path is the file minus the segments of the source folder's
						// parent, so it starts with "Env_<ip>_<port>" for a fix file and with the
						// source folder's own name for a source file.
						result.add(new ViewDefFileObject(component, file, file.removeFirstSegments(basePath.segmentCount()).setDevice(null)));
					}
				} else {
					// The fix folder must be scanned before the source folder so that the shared
					// reference list keeps the fix copy of a file.
					result.addAll(getViewDefinitions(reference, fixPath, srcPath, viewPath, filter));
					result.addAll(getViewDefinitions(reference, srcPath, srcPath, viewPath, filter));
				}
				monitor.worked(1);
			}

			return result.toArray(new FileObject[result.size()]);
		} catch (MAKException e) {
			// The error is logged and the method falls through to the empty result after the
			// monitor is closed.
			LOGGER.error("Error listing view definitions", e);
		} finally {
			monitor.done();
		}
		return EMPTY_FILEOBJECTS;
	}

	/**
	 * Returns four relative folders in this order: the HFix, VFix and TFix "viewDefs" folders
	 * under env/<environment>/Fix/<component>, then "<component>/<version>/base/viewdefs" with a
	 * lower-case d.
	 */
	protected IPath[] getViewDefPathesForComponent(final String component) {
		List<IPath> viewDefFolders = new ArrayList<IPath>();
		String configID = getEnvironmentName();
		viewDefFolders.add(new Path("env").append(configID).append("Fix").append(component).append("HFix")
				.append("viewDefs"));
		viewDefFolders.add(new Path("env").append(configID).append("Fix").append(component).append("VFix")
				.append("viewDefs"));
		viewDefFolders.add(new Path("env").append(configID).append("Fix").append(component).append("TFix")
				.append("viewDefs"));
		viewDefFolders.add(new Path(component).append(getVersion()).append("base").append("viewdefs"));
		return viewDefFolders.toArray(new IPath[viewDefFolders.size()]);
	}

	private List<FileObject> getViewDefinitions(final List<String> reference, final IPath fixPath, final IPath srcPath,
			final IPath viewPath,
			final String filter) {

		List<FileObject> list = new ArrayList<>();
		IPath file = fixPath.append(viewPath);
		// Get all sub folders starting with the first two characters of the filter
		File[] dirs = file.toFile().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File dir, final String name) {
				String filter2 = filter;
				if (filter.length() > 2) {
					filter2 = filter.substring(0, 2);
				}
				return name.toLowerCase().startsWith(filter2.toLowerCase());
			}
		});

		for (int i = 0; dirs != null && i < dirs.length; i++) {
			final File dir = dirs[i];
			if (dir.isDirectory()) {
				File[] files = dir.listFiles(new FilenameFilter() {
					@Override
					public boolean accept(final File dir2, final String name) {
						// A file must start with the folder's first two letters and with the whole
						// filter, and end with "xml" (all case-insensitive); filter "mms" finds
						// "MM/MMS001.xml" but not "MM/MMT001.xml".
						if (name.toLowerCase().startsWith(dir.getName().toLowerCase().substring(0, 2))
								&& name.toLowerCase().startsWith(filter.toLowerCase())
								&& name.toLowerCase().endsWith("xml")) {
							return true;
						}
						return false;
					}
				});
				for (int j = 0; j < files.length; j++) {
					String component = componentFromViewPath(viewPath.lastSegment());
					IPath basePath = srcPath.removeLastSegments(1);
					IPath path = new Path(files[j].getAbsolutePath());
					String referenceKey = component + "/" + path.lastSegment();
					if (!reference.contains(referenceKey)) {
						list.add(new ViewDefFileObject(component, path, path.removeFirstSegments(basePath
								.segmentCount()).setDevice(null)));
						reference.add(referenceKey);
					}
				}
			}
		}
		return list;
	}

	@Override
	public final IPath getMNEEnvFixPath(final IPath srcPath) throws MAKException {
		if (srcPath != null && srcPath.toFile().exists()) {
			String folderName = srcPath.lastSegment();
			IPath parentFolder = srcPath.removeLastSegments(1);
			if (m_fixesFolder == null) {
				m_fixesFolder = getFixesFolder(parentFolder);
			}
			return parentFolder.append(m_fixesFolder).append(folderName);
		}
		return new Path("");
	}

	/**
	 *
	 * Returns the name of the Fixes folder
	 *
	 * @param parentFolder
	 *            Parent folder for Env folder
	 * @return The name of the Fixes folder
	 * @throws MAKException
	 *             Error getting name of Fixes folder
	 */
	public final String getFixesFolder(final IPath parentFolder) throws MAKException {
		// Throws MAKException when the runtime cannot give the port; the IP lookup itself never
		// throws here and falls back to the server's own IP.
		Address address = new Address(getEnvironmentProperties().getServerAddress());
		File mappingFile = new File(parentFolder.toFile(), "mapping.properties");
		String ip = lookupIP(mappingFile, address);
		int port = getViewDefPort();
		return new StringBuilder("Env_").append(ip).append("_").append(port).toString();
	}

	private int getViewDefPort() throws MAKException {
		if (m_viewDefPort > 0) {
			return m_viewDefPort;
		}
		M3Runtime runtime = getRuntime();
		// Read from the runtime property "boot.medispatcher.port" and cached only if it is
		// positive.
		m_viewDefPort = runtime.getIntProperty("boot.medispatcher.port");
		return m_viewDefPort;
	}

	/**
	 * An unreadable or missing file is logged and gives an empty or partly loaded Properties, so
	 * callers never see an IOException; closeQuietly also accepts the null stream left when
	 * opening fails.
	 */
	private Properties loadProperties(final File file) {
		Properties properies = new Properties();
		InputStream is = null;
		try {
			is = new BufferedInputStream(new FileInputStream(file));
			properies.load(is);
		} catch (IOException e) {
			LOGGER.error(new StringBuilder("Failed to load properties from ").append(file).toString(), e);
		} finally {
			IOUtils.closeQuietly(is);
		}
		return properies;
	}

	private String lookupIP(final File mappingFile, final Address address) {
		if (m_mappedIP != null) {
			return m_mappedIP;
		}

		if (mappingFile.exists()) {
			Properties properties = loadProperties(mappingFile);
			String[] addresses = new String[] { address.toString(), address.getIP(), address.getName(),
					address.getQualifiedName() };
			for (int i = 0; i < addresses.length; i++) {
				for (Enumeration<?> keys = properties.keys(); keys.hasMoreElements();) {
					String key = keys.nextElement().toString();
					if (addresses[i].equalsIgnoreCase(key)) {
						m_mappedIP = properties.getProperty(key);
						return m_mappedIP;
					}
				}
			}
		}
		m_mappedIP = address.getIP();
		return m_mappedIP;
	}

	@Override
	protected final String componentFromViewPath(final String viewPath) {
		String[] parts = viewPath.split("_");
		if (parts.length > 2 && !parts[2].endsWith("Fix")) {
			return parts[2];
		}
		return "MVX";
	}

	@Override
	public final String getViewDefFixFolderName(final String component, final String userName, final String fixFolder) {
		StringBuffer folderName = new StringBuffer("viewDef_");
		if (userName != null && userName.trim().length() > 0) {
			return folderName.append(component).append("_").append(fixFolder).append("_").append(userName).toString();
		}
		folderName.append(getVersionLabel(component));
		folderName.append("_");
		if (!MAKUtil.isStandardComponent(component)) {
			folderName.append(component).append("_");
		}
		folderName.append(fixFolder);
		return folderName.toString();
	}

	@Override
	public final boolean isViewDefUsabilitySupported() {
		return true;
	}

	@Override
	public final FileObject[] listLanguagesFiles(final String name, final IProgressMonitor monitor) {
		// A null filter means the name alone drives the lookup, so names shorter than eight
		// characters give an empty result.
		return listLanguagesFiles(name, monitor, null);
	}

	@Override
	public final FileObject[] listLanguagesFiles(final String name, final IProgressMonitor monitor, final String filter) {
		monitor.beginTask("List language files", 1);
		try {
			if (filter == null && name.length() < 8) {
				return EMPTY_FILEOBJECTS;
			}
			MovexUISite uiSite = null;
			try {
				// A failure to get the site returns empty without logging, unlike later
				// MAKExceptions, which the outer catch logs.
				uiSite = getMovexUISites().getMasterSite();
			} catch (MAKException e) {
				return EMPTY_FILEOBJECTS;
			}
			if (uiSite == null || isCanceled(monitor)) {
				return EMPTY_FILEOBJECTS;
			}
			// Try get language file from environment fix
			List<FileObject> resultEnv = new ArrayList<>();
			List<FileObject> resultStd = new ArrayList<>();
			IPath envFixPath = uiSite.getLanguageDeployPath(this);
			fileExists(uiSite, name, resultEnv, envFixPath, resultStd, filter);
			if (isCanceled(monitor)) {
				return EMPTY_FILEOBJECTS;
			}
			// Add first entry from the standard paths if any
			if (!resultStd.isEmpty()) {
				resultEnv.add(resultStd.get(0));
			}
			// The array is typed LanguageFileObject, which works because every entry added by the
			// shown methods is a LanguageFileObject.
			return resultEnv.toArray(new LanguageFileObject[resultEnv.size()]);
		} catch (MAKException e) {
			LOGGER.error("Failed to list langugage files", e);
			return new LanguageFileObject[0];
		} finally {
			monitor.done();
		}
	}

	/**
	 *
	 * @param uiSite
	 *            MovexUISite site
	 * @param name
	 *            Language file name
	 * @param resultEnv
	 *            File object list
	 * @param envFixPath
	 *            Deploy path
	 * @param resultStd
	 *            File object list from standard pathes
	 * @param filter
	 *            file filter
	 */
	public final void fileExists(final MovexUISite uiSite, final String name, final List<FileObject> resultEnv,
			final IPath envFixPath, final List<FileObject> resultStd,
			final String filter) {
		IPath lngPath = uiSite.getLanguagePath();
		IPath basePath = lngPath.removeLastSegments(1);
		// "mms001" gives "MMS001.lng" and "MMS001.xml"; the component comes from the first three
		// letters, "MMS", and stays null for names shorter than three characters.
		IPath relFilePath = new Path(name.toUpperCase()).addFileExtension("lng");
		IPath masterXMLPath = new Path(name.toUpperCase()).addFileExtension("xml");
		String componentName = null;
		if (name.length() >= 3) {
			componentName = getLanguageComponent(name.substring(0, 3).toUpperCase());
		}
		// Get from env fix
		if (filter != null || ispPathOK(envFixPath)) {
			checkEnvFixPath(componentName, masterXMLPath, resultEnv, relFilePath, envFixPath, basePath, filter);
		}
		// Get from std pathes
		if (ispPathOK(lngPath) && (resultEnv.isEmpty() || !((LanguageFileObject) resultEnv.get(0)).isMasterXML())) {
			checklngPath(componentName, masterXMLPath, resultStd, relFilePath, lngPath, basePath);
		}
	}

	/**
	 *
	 * Checks for language file from env fix
	 *
	 * @param componentName
	 *            Component name
	 * @param masterXMLPath
	 *            Master files
	 * @param resultEnv
	 *            File list
	 * @param relFilePath
	 *            Relative file path
	 * @param envFixPath
	 *            Deploy path
	 * @param basePath
	 *            Base path
	 * @param filter
	 *            file filter
	 */
	public final void checkEnvFixPath(final String componentName, final IPath masterXMLPath,
			final List<FileObject> resultEnv, final IPath relFilePath,
			final IPath envFixPath, final IPath basePath, final String filter) {
		// Check if master xml exists locally in environment
		IPath mPath = getMAKLanguagesPath(getEnvironmentName()).append(masterXMLPath);
		// The master XML is looked up in the tool's languages folder for this environment, while
		// the .lng file is looked up in the deploy path.
		IPath lPath = envFixPath.append(relFilePath);
		if (mPath.toFile().exists()) {
			LanguageFileObject object = new LanguageFileObject(componentName, mPath, mPath.removeFirstSegments(
					basePath.segmentCount())
					.setDevice(null));
			object.setIsMaster(true);
			resultEnv.add(object);
		} else if (filter != null) {
			resultEnv.addAll(getLanguages(getMAKLanguagesPath(getEnvironmentName()), basePath, filter));
		}

		// A .lng file is looked up only without a filter; if a master is already first in the list
		// it is attached to that master, otherwise it is added as its own entry.
		if (filter == null) {
			if (lPath.toFile().exists()) {
				LanguageFileObject object = new LanguageFileObject(componentName, lPath, lPath.removeFirstSegments(
						basePath.segmentCount())
						.setDevice(null));
				if (resultEnv.isEmpty()) {
					resultEnv.add(object);
				} else {
					LanguageFileObject mObject = (LanguageFileObject) resultEnv.get(0);
					mObject.setLngObject(object);
				}
			}
		}
	}

	private List<LanguageFileObject> getLanguages(final IPath path, final IPath basePath, final String filter) {
		List<LanguageFileObject> list = new ArrayList<LanguageFileObject>();
		// An empty filter accepts every file, whatever its extension; otherwise the name must
		// start with the filter and end with "xml", ignoring case, and a missing folder gives an
		// empty list.
		File[] files = path.toFile().listFiles(new FilenameFilter() {
			@Override
			public boolean accept(final File localDir, final String localName) {
				String lowerName = localName.toLowerCase();
				String lowerFilter = filter.toLowerCase();
				if ("".equals(filter)) {
					return true;
				}
				if (lowerName.startsWith(lowerFilter) && lowerName.endsWith("xml")) {
					return true;
				}
				return false;
			}
		});
		for (int i = 0; files != null && i < files.length; i++) {
			IPath mPath = new Path(files[i].getAbsolutePath());
			// The component comes from the first three characters of the file name, as with the
			// name passed to fileExists.
			String component = getLanguageComponent(files[i].getName().substring(0, 3));
			LanguageFileObject object = new LanguageFileObject(component, mPath, mPath
					.removeFirstSegments(basePath.segmentCount()).setDevice(null));
			object.setIsMaster(true);
			list.add(object);
		}
		return list;
	}

	/**
	 *
	 * Checks for language file from standard pathes
	 *
	 * @param componentName
	 *            Component name
	 * @param masterXMLPath
	 *            Master file
	 * @param resultStd
	 *            File list
	 * @param relFilePath
	 *            Relative file path
	 * @param lngPath
	 *            File path to language files
	 * @param basePath
	 *            Base path
	 */
	public final void checklngPath(final String componentName, final IPath masterXMLPath,
			final List<FileObject> resultStd, final IPath relFilePath,
			final IPath lngPath,
			final IPath basePath) {
		// Check if master xml exists locally in the tool.
		IPath mPath = getMAKLanguagesPath(getEnvironmentName()).append(masterXMLPath);
		// Now add standard locations
		IPath lPath = lngPath.append(relFilePath);
		// Uses the same master location as checkEnvFixPath but has no filter branch; the .lng file
		// comes from the standard language path.
		if (mPath.toFile().exists()) {
			LanguageFileObject object = new LanguageFileObject(componentName, mPath, mPath.removeFirstSegments(
					basePath.segmentCount())
					.setDevice(null));
			object.setIsMaster(true);
			resultStd.add(object);
		}

		if (lPath.toFile().exists()) {
			LanguageFileObject object = new LanguageFileObject(componentName, lPath, lPath.removeFirstSegments(
					basePath.segmentCount())
					.setDevice(null));
			// Same rule as for the environment: the .lng file becomes its own entry only when no
			// master was found first.
			if (resultStd.isEmpty()) {
				resultStd.add(object);
			} else {
				LanguageFileObject mObject = (LanguageFileObject) resultStd.get(0);
				mObject.setLngObject(object);
			}
		}
	}

	@Override
	public final IPath getMEMFolder() {
		return getToolsEnvironmentPath().append("lcm");
	}

	@Override
	protected final M3Runtime initRuntime(final MAKCredentialsProvider credentialsProvider) {
		EnvironmentProperties ep = getEnvironmentProperties();
		// The runtime connects to the server address and port from the environment properties and
		// uses the given credentials provider.
		return new M3APIRuntime(ep.getServerAddress(), ep.getServerPort(), credentialsProvider);
	}

	@Override
	public final IPath getToolsEnvironmentPath() {
		return getMAKHomePath().append(getEnvironmentName());
	}

	@Override
	protected final IPath getDeployJavaPath(final String componentName) {
		// Gives "<environment>/Fix/<component>/" followed by the fix folder that MovexCst returns
		// for index 0; getDeployJavaBinaryPaths appends the user and "bindbg" to this.
		return getEnvironmentPath().append("Fix").append(componentName).append(MovexCst.getFixFolder(0));
	}

	@Override
	protected final int supportedOperations() {
		return 2;
	}

	@Override
	protected final String getJavaDocPath(final String path) {
		// The regex needs backslashes and matches the whole string: "\FND\abc\Foundation.jar"
		// becomes "/FND/abc/javadoc" and is returned in OS form only if that folder exists under
		// the root; anything else gives null.
		Pattern p = Pattern.compile("[\\\\]{0,1}FND\\\\[a-zA-Z0-9]+\\\\Foundation.jar");
		Matcher m = p.matcher(path);
		if (m.matches()) {
			IPath javaDocPath = new Path(path.replace('\\', '/')).removeLastSegments(1).append("javadoc");
			IPath fullPath = getRootPath().append(javaDocPath);
			if (fullPath.toFile().exists()) {
				return javaDocPath.toOSString();
			}
		}
		return null;
	}

	@Override
	protected final String getSrcPath(final String path) {
		// Matches a whole backslash path ending in "\binopt" or "\bindbg", with an optional
		// trailing backslash: "\MVX\x\bindbg\" becomes "/MVX/x/src", which is returned only if it
		// exists under the root.
		Pattern p = Pattern.compile(".*\\\\bin(opt|dbg)[\\\\]{0,1}");
		Matcher m = p.matcher(path);
		if (m.matches()) {
			IPath srcPath = new Path(path.replace('\\', '/')).removeLastSegments(1).append("src");
			IPath fullPath = getRootPath().append(srcPath);
			if (fullPath.toFile().exists()) {
				return srcPath.toOSString();
			}
		}
		return null;
	}

	@Override
    public final boolean isMIDataStructure(final IPath dsFile) {
        // A case-sensitive whole-string match on the slash form of the path: "mvx/app/ds/" and a
        // name starting with "s" that contains "MI" followed by a character from the class [R|S],
        // ending in ".xml".
        return dsFile.toString().matches(".*mvx/app/ds/s.*MI[R|S].*\\.xml");
    }

	@Override
    public final boolean isMIProgram(final IPath pgmFile) {
        // A whole-string match on the slash form: the path must contain "mvx/app/pgm/" and end
        // with "MI", any one character, then "java", as in ".../mvx/app/pgm/ABCMI.java".
        return pgmFile.toString().matches(".*mvx/app/pgm/.*MI.java");
    }

	@Override
	protected void addMovexUISites(final MovexUISiteList sites) {
		// Adds a single site loaded from the root path for this environment and version, and marks
		// it as master.
		MNEXMLSite12XX site = new MNEXMLSite12XX();
		IPath basePath = getRootPath();
		site.load(basePath, "BE Master site", getEnvironmentName(), getVersion());
		site.setAsMaster(true);
		sites.add(site);
	}
}
