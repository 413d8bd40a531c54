/*
 * Supplies the 12.5-specific paths, file names and runtime on top of AbstractMovexSystem12XX. Java
 * binaries are taken from "bindbg" folders, and source and javadoc folders are found as siblings
 * of a binary or jar path. getBase, getJavaDocPath and getSrcPath work on paths relative to
 * getRootPath(), and each returns null when a path has an unexpected shape or the derived folder
 * does not exist. The M3 runtime is an M3APIRuntime built from the environment's server address
 * and port.
 */
package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.local.Cachable;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.api.M3APIRuntime;
import com.galtarel.mak.core.movex.ui.MEXSite;
import com.galtarel.mak.core.movex.ui.MNESite12XX;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.util.FilePaths;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;

/**
 * Provides a class representing the mApps 12.5 server
 * implementation.
 */
public final class MovexSystem1250 extends AbstractMovexSystem12XX
{
	/** Version of the mApps 12.5 server (as string) */
	public static final String VERSION = "1250";
	/**
	 * Template name returned by getFHTemplate; it uses the same B5 naming as the stylesheet files
	 * in getFHStylesheet.
	 */
	private static final String FIELDHELP_TEMPLATE = "FieldHelpB5.xml";

	/**
	 * Constructor for MovexSystem1250 class
	 *
	 * @exception UnsupportedJavaVersionException
	 */
	public MovexSystem1250()
		throws UnsupportedJavaVersionException
		{
			super();
		}

	/**
	 * @see com.galtarel.mak.core.movex.MovexSystem#getVersion()
	 */
	public String getVersion()
	{
		return VERSION;
	}

	/**
	 * @see com.galtarel.mak.core.movex.AbstractMovexSystem#getDeployJavaBinaryPaths(java.lang.String, java.lang.String)
	 */
	public IPath[] getDeployJavaBinaryPaths(final String component, final String user)
	{
		// A null or empty user selects the shared folder. For example, user "ab" gives
		// <deployJavaPath>/ab/bindbg, while no user gives <deployJavaPath>/bindbg; either way the
		// array has exactly one element.
		if (user == null || user.length() == 0)
			{
				return new IPath[] { getDeployJavaPath(component).append("bindbg")};
			}
		return new IPath[] { getDeployJavaPath(component).append(user).append("bindbg")};
	}

	/**
	 * @see com.galtarel.mak.core.movex.AbstractMovexSystem12XX#parseSourcePathsFromClassPaths(org.eclipse.core.runtime.IPath[])
	 */
	protected FilePaths parseSourcePathsFromClassPaths(final IPath[] classPathes)
	{
		List<IPath> sourcePaths = new ArrayList<IPath>();
	    // Only class paths whose last segment is "bindbg", in any letter case, yield a source
	    // path, so the result can be shorter than the input or empty. For example, a/b/bindbg
	    // becomes a/b/src.
	    for (int i = 0; i < classPathes.length; i++)
	    {
	        if ("bindbg".equalsIgnoreCase(classPathes[i].lastSegment()))
	        {
	            IPath sourcePath = classPathes[i].removeLastSegments(1).append("src");
	            sourcePaths.add(sourcePath);
	        }
	    }
	    return new FilePaths((IPath[])sourcePaths.toArray(new IPath[sourcePaths.size()]));
	}

	/**
	 * @see com.galtarel.mak.core.movex.MovexSystem#getFHStylesheet()
	 */
	public String[] getFHStylesheet()
	{
		// A new array is built on each call, so a caller that changes it does not affect later
		// calls.
		final String[] files =
				new String[] {
					"FieldHelpB5.xsl",
					"FieldHelpB5.xsd",
					"fieldHelpB5.css",
					"ProgramReference.js" };
		return files;
	}

	/**
	 * @see com.galtarel.mak.core.movex.MovexSystem#getFHTemplate()
	 */
	public String getFHTemplate()
	{
		return FIELDHELP_TEMPLATE;
	}

	/**
	 * @see com.galtarel.mak.core.movex.AbstractMovexSystem#getJavaBinaryPathsFromFix(java.lang.String, java.lang.String)
	 */
	protected IPath[] getJavaBinaryPathsFromFix(final String component, final String fix)
	{
		// The folder name passed as fix goes between the component's fix path and "bindbg":
		// <componentFixPath>/<fix>/bindbg.
		return new IPath[] { getComponentFixPath(component).append(fix).append("bindbg")};
	}

	/**
	 * @see com.galtarel.mak.core.movex.MovexSystem#listSupportedUITypes()
	 */
	public MovexUISite[] listSupportedUITypes()
	{
		// New site instances are created on each call, with the MNE site first and the MEX site
		// second.
		return new MovexUISite[] { new MNESite12XX(), new MEXSite()};
	}

	/** {@inheritDoc} */
    protected Cachable getBase(IPath targetPath)
    {
        // Drops the device and the root's leading segments so the test below sees a root-relative
        // path. For example, with root /r, C:/r/MVX/1250/comp/bindbg becomes MVX/1250/comp/bindbg.
        IPath relativePath = targetPath.setDevice(null).removeFirstSegments(getRootPath().segmentCount()).makeRelative();
        // Only paths with exactly four segments of the form MVX/<this version>/<any>/bindbg are
        // cached; deeper or shallower paths fall through to null.
        if (relativePath.segmentCount() == 4
                && relativePath.segment(0).equals("MVX")
                && relativePath.segment(1).equals(this.getVersion())
                && relativePath.segment(3).equals("bindbg"))
        {
            IPath relativeZipPath = getBaseCacheFileRelativePath(relativePath);
            // The cache file sits under the MAK home cache at the relative zip path derived from
            // the matched path.
            IPath fileToCache = getMAKHomeCachePath().append(relativeZipPath);
            Cachable cachable = new Cachable(targetPath, fileToCache, relativeZipPath);
            return cachable;
        }

        return null;
    }
    
	/**
	 * @see com.galtarel.mak.core.movex.MovexSystem#initRuntime(com.galtarel.mak.core.http.MAKCredentialsProvider)
	 */
	public M3Runtime initRuntime(MAKCredentialsProvider credentialsProvider)
	{
	    EnvironmentProperties ep = getEnvironmentProperties();
	    // The host and port come from the environment properties on each call; the credentials
	    // provider is passed through unchanged.
	    return new M3APIRuntime(ep.getServerAddress(), ep.getServerPort(), credentialsProvider);
	}

	/**
	 * @see com.galtarel.mak.core.movex.MovexSystem#getToolsEnvironmentPath()
	 */
	public IPath getToolsEnvironmentPath()
	{
		return getMAKHomePath().append(getEnvironmentName());
	}

	/**
	 * @see com.galtarel.mak.core.movex.AbstractMovexSystem#getDeployJavaPath(java.lang.String)
	 */
	protected IPath getDeployJavaPath(final String componentName)
	{
		// The result is <environmentPath>/Fix/<componentName>/<folder from
		// MovexCst.getFixFolder(0)>.
		return getEnvironmentPath().append("Fix").append(componentName).append(MovexCst.getFixFolder(0));
	}

	/** {@inheritDoc} */
	protected String getJavaDocPath(String path)
	{
		// matches() requires the whole string to fit, so the path must be exactly \FND\<letters or
		// digits>\Foundation.jar, with backslash separators and no prefix.
		final Pattern p = Pattern.compile("\\\\FND\\\\[a-zA-Z0-9]+\\\\Foundation.jar");
		final Matcher m = p.matcher(path);

		if (m.matches())
			{
				// The jar's last segment is replaced by "javadoc", and the existence check is made
				// against that folder under the root.
				final IPath javaDocPath = new Path(path).removeLastSegments(1).append("javadoc");
				final IPath fullPath = getRootPath().append(javaDocPath);

				if (fullPath.toFile().exists())
					{
						// The root-relative path is returned, not the full path; null is returned
						// when the folder is missing or the pattern fails.
						return javaDocPath.toOSString();
					}
			}
		return null;
	}

	/** {@inheritDoc} */
	protected String getSrcPath(String path)
	{
		// Ignore paths that match "\\HFix\\" or "\\TFix\\"
		final Pattern p1 = Pattern.compile(".*\\\\HFix\\\\.*");
        final Pattern p2 = Pattern.compile(".*\\\\TFix\\\\.*");
		final Matcher m1 = p1.matcher(path);
		final Matcher m2 = p2.matcher(path);
		// The endsWith test is a case-sensitive string check, unlike the equalsIgnoreCase segment
		// test in parseSourcePathsFromClassPaths.
		if (	!m1.matches() && !m2.matches()
				&& (path.endsWith("binopt") || path.endsWith("bindbg")))
			{
				// "binopt" or "bindbg" is replaced by the sibling "src"; the relative form is
				// returned only if that folder exists under the root.
				final IPath srcPath = new Path(path).removeLastSegments(1).append("src");
				final IPath fullPath = getRootPath().append(srcPath);

				if (fullPath.toFile().exists())
					{
						return srcPath.toOSString();
					}
			}
		return null;
	}

	/**
	 * Adds no sites; the given list is left unchanged.
	 */
	protected void addMovexUISites(MovexUISiteList sites)
	{
		// Nothing
	}

	/** {@inheritDoc} */
	public IPath getLanguageEnvFixPath(IPath movexPath) throws MAKException
	{
		// Delegates to the inherited MNE variant and ignores nothing of movexPath.
		return getMNEEnvFixPath(movexPath);
	}
	

}
