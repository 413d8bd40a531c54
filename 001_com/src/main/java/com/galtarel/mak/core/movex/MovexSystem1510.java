/*
 * Handles mApps 15.1 on top of AbstractMovexSystem13XX, with most of its own logic spent on view
 * definitions. listViewDefinitions walks each component's HFix, VFix and TFix environment folders
 * and then its base viewdefs folder. In each folder it keeps XML files whose names match a prefix,
 * grouped in subfolders named by two-character prefixes, and keeps only the first file found for
 * each name within a component. getRealViewDefinitionPath maps an action log entry onto the master
 * UI site's VFix or HFix folder and attaches a backup path under MAK home. The file also creates
 * TempFix15XX objects and either a BasePack or a ServicePack15XX, and resolves service pack and
 * language paths.
 */
package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.movex.base.BasePack;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.ViewDefFileObject;
import com.galtarel.mak.core.movex.sp.ServicePack;
import com.galtarel.mak.core.movex.sp.ServicePack15XX;
import com.galtarel.mak.core.movex.tempfix.TempFix;
import com.galtarel.mak.core.movex.tempfix.TempFix15XX;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Provides a class representing the mApps 15.1 server implementation.
 */
public final class MovexSystem1510 extends AbstractMovexSystem13XX
{
    /** Version of the mApps 15.1 */
    public static final String VERSION = "15.1";

    /**
     * Constructor for MovexSystem1510 class
     * 
     * @exception UnsupportedJavaVersionException
     */
    public MovexSystem1510()
        throws UnsupportedJavaVersionException
    {
        super();
    }
    
    /**
     * @see
     *  com.galtarel.mak.core.movex.MovexSystem#getVersion()
     */
    public String getVersion()
    {
    	return VERSION;
    }

    public String getDefaultJavaCompliance()
    {
    	// Compliance level returned as a plain string.
    	return "1.7";
    }
    
	/** {@inheritDoc} */
	public FileObject[] listViewDefinitions(String fileName, IProgressMonitor progress, String type)
	{
		// Without a filter, at least four characters of the file name are required
		if (fileName.length() < 4 && type == null) {
			// Returns before any disk access when there is no type and the name has fewer than
			// four characters. fileName must be non-null, because its length is read first.
			return EMPTY_FILEOBJECTS;
		}
		
		final List<FileObject> result = new ArrayList<FileObject>();
		final String components[] = listComponents();
		for (String component : components)
		{
			final IPath[] viewPaths = getViewDefPathesForComponent(component);
			// Each component restarts the task with its own folder count, which is four from
			// getViewDefPathesForComponent; done is called once after all components.
			progress.beginTask("List view definitions", viewPaths.length);
			// Duplicate tracking starts fresh for each component, so the same file name can appear
			// once per component.
			final List<String> reference = new ArrayList<String>();
			for (int i = 0; i < viewPaths.length; i++)
			{
				if (isCanceled(progress)) {
					// Cancelling discards everything collected so far, including earlier
					// components.
					return EMPTY_FILEOBJECTS;
				}

				final IPath viewPath = viewPaths[i];
				// When a type is given, it replaces the file name as the filter. For example, type
				// "AB" selects folders starting with "ab" and XML files starting with "ab".
				result.addAll(getViewDefinitions(reference, component, getRootPath(), viewPath, type != null ? type : fileName));
				progress.worked(1);
			}
		}
		progress.done();
		return (FileObject[]) result.toArray(new FileObject[result.size()]);
	}

	/** {@inheritDoc} */
	protected IPath[] getViewDefPathesForComponent(String component)
	{
		final List<IPath> viewDefFolders = new ArrayList<IPath>();
		String configID = getEnvironmentName();
		// The order is HFix, VFix, TFix and then base. Because getViewDefinitions keeps the first
		// file seen for each name, a definition in an earlier folder hides one with the same name
		// in a later folder.
		viewDefFolders.add(new Path("env").append(configID).append("Fix").append(component).append("HFix").append("viewDefs"));
		viewDefFolders.add(new Path("env").append(configID).append("Fix").append(component).append("VFix").append("viewDefs"));
		viewDefFolders.add(new Path("env").append(configID).append("Fix").append(component).append("TFix").append("viewDefs"));
		// The base folder is relative to the root, not to env; with VERSION it becomes
		// <component>/15.1/base/viewdefs.
		viewDefFolders.add(new Path(component).append(getVersion()).append("base").append("viewdefs"));
		return (IPath[]) viewDefFolders.toArray(new IPath[viewDefFolders.size()]);
	}

	/**
	 * Get all view definitions
	 *
	 * @param reference
	 * @param component
	 * @param basePath
	 * @param viewPath
	 * @param filter
	 * @return List containing all view definitions
	 */
	private List<FileObject> getViewDefinitions(final List<String> reference, final String component, final IPath basePath, final IPath viewPath, final String filter)
	{
		final List<FileObject> list = new ArrayList<FileObject>();
		IPath file = basePath.append(viewPath);
		// listFiles returns null when the folder is missing or is not a directory, which the loop
		// condition below checks for.
		File[] dirs = file.toFile().listFiles(new FilenameFilter()
												{
													public boolean accept(final File dir, final String name)
													{
														// Folders are matched on the first two characters of the filter
														String filter2 = filter;
														// Subfolders are matched case-insensitively on the
														// filter's first two characters. For example, filter
														// "ABC123" accepts subfolder "abx" but not "acx".
														if (filter.length() > 2)
														{
															filter2 = filter.substring(0,2);
														}
														return name.toLowerCase().startsWith(filter2.toLowerCase());
													}
												});
		for (int i = 0; dirs != null && i < dirs.length; i++)
		{
			final File dir = dirs[i];
			if (dir.isDirectory() )
			{
				final File[] files = dir.listFiles(new FilenameFilter()
																{
																	public boolean accept(final File file, final String name)
																	{
																		// A file must start with its folder's first two
																		// characters and with the whole filter, and end with
																		// "xml", all compared in lower case. No dot is
																		// required before "xml".
																		if (	name.toLowerCase().startsWith(dir.getName().toLowerCase().substring(0,2)) &&
                                                                        name.toLowerCase().startsWith(filter.toLowerCase()) &&
																				name.toLowerCase().endsWith("xml"))
																			{
																				return true;
																			}
																		return false;
																	}
																});
				for (int j = 0; j < files.length; j++)
				{
					final IPath path = new Path(files[j].getAbsolutePath());

					// Exclude duplicates...
					String referenceKey = component + "/" + path.lastSegment();
					// The key is component plus file name, so a file with the same name in a later
					// folder is skipped even if its content differs.
					if (!reference.contains(referenceKey))
					{
						// The object receives the absolute path and the same path made relative to
						// basePath with its device removed.
						list.add(new ViewDefFileObject(component, path,	path.removeFirstSegments(basePath.segmentCount()).setDevice(null)));
						reference.add(referenceKey);
					}
				}
			}
		}
		return list;
	}

	/**
	 * Returns the action log entry path of the view definitions for the given component,
	 * i.e. "Fix\{component}\HFix\viewdefs".
	 */
    public IPath getActionLogEntryPathFromRealViewDefPath(String componentName)
    {
    		return new Path("Fix").append(componentName).append("HFix").append("viewdefs");
    }
    
    /** {@inheritDoc} */
    public final TempFix createTempFix(IPath destination, String prefix, String name, boolean useDeltaLanguage)
    {
        return new TempFix15XX(this, destination, prefix, name, useDeltaLanguage);
    }
    
    /** {@inheritDoc} */
    public final ServicePack createSP(IPath location, String suffix, boolean useBaseFormat, FileExistHandler handler)
    {
        // BasePack uses the handler and ignores the suffix; ServicePack15XX uses the suffix and
        // ignores the handler.
        if (useBaseFormat)
        {
            return new BasePack(this, location, handler);
        }
        else
        {
            return new ServicePack15XX(this, location, suffix);
        }
    }

    /** {@inheritDoc} */
    public M3File getRealViewDefinitionPath(ActionLogEntry entry) throws MAKException
    {
		IPath path =  null;
		// Only the exact fix type "VFix" uses the VFix folder; every other type, including "TFix",
		// resolves to the HFix folder.
		if (entry.getFixType().equals("VFix")) {
			path =  getMovexUISites().getMasterSite().getViewDefVFixPath(entry.getFileName(), this, entry.getComponent());
		} else {
			path =  getMovexUISites().getMasterSite().getViewDefHFixPath(entry.getFileName(), this, entry.getComponent());
		}
		// A missing or empty site path is fatal here, unlike a missing folder further down, which
		// only logs a warning.
		if (path == null || path.isEmpty())
		{
			throw new MAKException("Couldn't lookup the real location of action log entry " + entry.toPath() + ". Check the UI path settings");
		}
		IPath relativePath;
		
		// Insert the two-character folder when the entry path has no such folder
        if(entry.toPath().segmentCount() == 2)
        {
            // For example, the two-segment entry path comp/ABCD.xml becomes comp/AB/ABCD.xml.
            relativePath  =  entry.toPath().removeLastSegments(1).append(entry.toPath().lastSegment().substring(0, 2)).append(entry.toPath().lastSegment());
        }
        else
        {
            relativePath  = entry.toPath();
        }
        
		M3File m3File = new M3File(path.append(entry.getFileName().substring(0, 2)).append(entry.getFileName()));
		
		// Checks the site folder rather than the file itself. When the folder is missing, the
		// M3File is still returned, but with no backup file set.
		if (!path.toFile().exists())
		{
			String msg = "Failed to find View Definition '" + entry.toPath()  + "'. Check the view definition path specified for project '" + getEnvironmentName() + "'";
			LOGGER.warn(msg);
		}
		else
		{
			// The backup goes to <MAK home backup>/<last segment of site path>/<relative entry
			// path>.
			IPath backupFile = getMakHomeBackupPath().append(path.lastSegment()).append(relativePath);
			m3File.setBackupFile(backupFile);
		}
        
        return m3File;
    }

    /** {@inheritDoc} */
    public final IPath getSpViewDefPath(String component, String version, String servicepack, IPath viewDefPath)
    {
    		IPath spPath = getSpJavaPrefixPath(component, version, servicepack);
    		spPath = spPath.append("viewdefs").append(viewDefPath.lastSegment().substring(0,2)).append(viewDefPath.lastSegment());
        return spPath;
    }    
	
	/** {@inheritDoc} */
	public IPath getLanguageEnvFixPath(IPath movexPath) throws MAKException
	{
        // movexPath is ignored; the path is always <root>/env/<environment>/languages. This
        // differs from the 13XX-based systems above, which delegate to getMNEEnvFixPath.
        return getRootPath().append("env").append(getEnvironmentName()).append("languages");
	}
}
