/*
 * Supplies the 1243-specific layout rules on top of AbstractMovexSystem12XX: where compiled Java
 * is deployed (binopt and bindbg under a component's HFix folder in the environment's Fix tree),
 * how src and javadoc folders are derived from classpath entries, which binopt folders are cached,
 * and which UI site types and field help files apply. getDeployJavaBinaryPaths builds on
 * getDeployJavaPath, and getBase builds on getRootPath and getMAKHomeCachePath. initRuntime builds
 * the M3 runtime from the environment properties' root path, address and port.
 */
package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.local.Cachable;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.m3.foundation.factory.M3RuntimeFactory;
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
 * Movex 1243 installation handler
 */
public final class MovexSystem1243 extends AbstractMovexSystem12XX
{
	
    /**
     * getVersion returns this value, getBase requires it as the second relative segment, and
     * getJavaDocPath embeds it in its MovexCore.jar pattern.
     */
    public static final String VERSION = "1243";
    
    /**
     * The template used when exporting an empty fieldhelp file
     */
    private static final String FIELDHELP_TEMPLATE = "FieldHelp.xml";
    
    /**
     * Constructs a new MovexSystem instance
     */
    public MovexSystem1243()throws UnsupportedJavaVersionException
    {
    }
    
    @Override
    public String getVersion()
    {
        return VERSION;
    }

    @Override
    public IPath[] getDeployJavaBinaryPaths(String componentName, String jvm)
    {
        //NOTE: Does not check if the path exist!
        if (jvm == null || jvm.length() == 0)
        {       
            // With no jvm, both folders come back, binopt first; for component CRS that gives
            // <env>/Fix/CRS/HFix/binopt and <env>/Fix/CRS/HFix/bindbg.
            return new IPath[] {
                    		getDeployJavaPath(componentName)
                            	.append("binopt"), //$NON-NLS-1$
                            getDeployJavaPath(componentName)
                            	.append("bindbg")}; //$NON-NLS-1$
        }
        
        // With a jvm, only the debug folder under that jvm is returned, for example
        // .../HFix/<jvm>/bindbg.
        return new IPath[] {getDeployJavaPath(componentName)
                	.append(jvm)
				.append("bindbg")}; //$NON-NLS-1$
    }
    
    @Override
    protected IPath[] getJavaBinaryPathsFromFix(String componentPath, String fix)
    {
        // The fix name is appended as given under the component fix path; the result keeps binopt
        // before bindbg.
        IPath binoptFix = getComponentFixPath(componentPath)
        					.append(fix)
        					.append("binopt"); //$NON-NLS-1$
        
        IPath bindbgFix = getComponentFixPath(componentPath)
        					.append(fix)
        					.append("bindbg"); //$NON-NLS-1$
        
        return new IPath[]{binoptFix, bindbgFix};
    }
    
    @Override
    protected FilePaths parseSourcePathsFromClassPaths(IPath[] classPaths)
    {
        List<IPath>	sourcePaths = new ArrayList<IPath>();
        
        for (int i = 0; i < classPaths.length; i++)
        {
            // Only binopt entries yield a source path, matched case-insensitively; bindbg entries
            // are skipped, so a component listed with both yields one src path. For example,
            // MVX\1243\CRS\binopt gives MVX\1243\CRS\src.
            if ("binopt".equalsIgnoreCase(classPaths[i].lastSegment())) //$NON-NLS-1$
            {
                // Get the src path from the class path 
                IPath sourcePath = classPaths[i].removeLastSegments(1).append("src"); //$NON-NLS-1$
                sourcePaths.add(sourcePath);
            }
        }
        
        return new FilePaths(sourcePaths.toArray(new IPath[sourcePaths.size()]));
    }



    @Override
    public String[] getFHStylesheet()
    {
        // A new array is built on each call, with the css file at index 0 and the xsl file at
        // index 1.
        String[] styleSheetFiles = new String[2];
                
        styleSheetFiles[0] = "fieldHelp.css"; //$NON-NLS-1$
        
        styleSheetFiles[1] = "fieldHelp2.xsl"; //$NON-NLS-1$
        
        return styleSheetFiles;
    }



    @Override
    public String getFHTemplate()
    {
        return FIELDHELP_TEMPLATE;
    }

    @Override
    protected void addMovexUISites(MovexUISiteList uiSites)
    {

    }

    @Override
    public MovexUISite[] listSupportedUITypes()
    {
        // The MNE site comes before the MEX site, and a new array is built on each call.
        return new MovexUISite[]{
                			new MNESite12XX(),
                			new MEXSite()};
    }

    @Override
    protected Cachable getBase(IPath path)
    {
        // The root prefix is removed by counting its segments, not by comparing them. With root
        // C:\srv (one segment), C:\srv\MVX\1243\CRS\binopt becomes MVX\1243\CRS\binopt, which has
        // four segments and so is cached.
        IPath cacheAbleRelativePath = path.setDevice(null).removeFirstSegments(getRootPath().segmentCount()).makeRelative();

        // Only MVX\<version>\<component>\binopt folders are cached
        if (cacheAbleRelativePath.segmentCount() == 4 &&
                MovexCst.MVX.equals(cacheAbleRelativePath.segment(0)) && 
                VERSION.equals(cacheAbleRelativePath.segment(1)) &&
                    "binopt".equals(cacheAbleRelativePath.segment(3)))
        {
            IPath relativeZipPath = getBaseCacheFileRelativePath(cacheAbleRelativePath);
            IPath fileToCache = getMAKHomeCachePath().append(relativeZipPath);
            Cachable cachable = new Cachable(path, fileToCache, relativeZipPath);
            return cachable;
        }

        // Every other folder, including bindbg and folders of other versions, gets no cache entry.
        return null;
    }



    @Override
    public M3Runtime initRuntime(MAKCredentialsProvider credentialsProvider)
    	throws MAKException
    {
        EnvironmentProperties ep = getEnvironmentProperties();
        // The root path is passed in its string form.
        return M3RuntimeFactory.getRuntime(ep.getServerRootPath().toString(), ep.getServerAddress(), ep.getServerPort(), credentialsProvider);
    }



    @Override
    public IPath getToolsEnvironmentPath()
    {
        return getMAKHomePath().append(getEnvironmentName());
    }

    /**
     * @param componentName
     * @return the HFix folder of the component within the environment Fix folder
     */
    @Override
    protected IPath getDeployJavaPath(String componentName)
	{	
		// For environment path E and component CRS this gives E/Fix/CRS/HFix.
		return getEnvironmentPath()
				.append("Fix")
				.append(componentName)
				.append(MovexCst.getFixFolder(MovexCst.HFIX));
	}

    @Override
    protected String getJavaDocPath(String path)
    {
        Pattern p;
        Matcher m;
        // matches() needs the whole string to fit, so the path must be exactly
        // \FND\<version>\<alphanumeric folder>\MovexCore.jar, with backslash separators and
        // nothing before \FND.
        p = Pattern
        	.compile("\\\\FND\\\\" + getVersion() + "\\\\[a-zA-Z0-9]+\\\\MovexCore.jar");
        m = p.matcher(path);
        
        if (m.matches())
        {
            // The javadoc folder is in the "fix" folder, which structure is like this MVX\\FND\VERSION\\fix\\binopt\\Foundation.jar
            // Check if the javadoc folder exists under this "fix" folder
            
            IPath javaDocPath = new Path (path)
            							.removeLastSegments(2)
            								.append("javadoc");
            
            IPath fullPath = this.getRootPath()
            					.append(javaDocPath);
            
            // The relative javadoc path is returned only if it exists under the root path;
            // otherwise the result is null.
            if (fullPath.toFile().exists())
            {
                // Remove the local servepath 
                return javaDocPath.toOSString();
            }
            
            return null;
        }
        
        // The second form has no version segment. Only the jar is dropped, so
        // \FND\x\Foundation.jar looks for \FND\x\javadoc.
        p = Pattern.compile("\\\\FND\\\\[a-zA-Z0-9]+\\\\Foundation.jar");
        m = p.matcher(path);
        
        if (m.matches())
        {
            // The javadoc folder is in the "fix" folder, which structure is like this MVX\\FND\VERSION\\fix\\binopt\\Foundation.jar
            // Check if the javadoc folder exists under this "fix" folder
            
            IPath javaDocPath = new Path (path)
            							.removeLastSegments(1)
            								.append("javadoc");
            
            IPath fullPath = this.getRootPath()
            					.append(javaDocPath);
            
            if (fullPath.toFile().exists())
            {
                // Remove the local servepath 
                return javaDocPath.toOSString();
            }
            
            return null;
        }
        
        return null;

    }

    @Override
    protected String getSrcPath(String path)
    {
        // Any path that contains a \HFix\ or \TFix\ segment is rejected, even if it ends in binopt
        // or bindbg.
        Pattern p1 = Pattern.compile(".*\\\\HFix\\\\.*"); //$NON-NLS-1$
        Pattern p2 = Pattern.compile(".*\\\\TFix\\\\.*"); //$NON-NLS-1$
        
        Matcher m1 = p1.matcher(path);
        Matcher m2 = p2.matcher(path);
        
        if (!m1.matches() && !m2.matches() && (path.endsWith("binopt") || path.endsWith("bindbg")) ) //$NON-NLS-1$ //$NON-NLS-2$
        {
            // The src folder is usually a sibling folder of Fix, try to locate it.
            IPath srcPath = new Path(path)
            						.removeLastSegments(1)
            							.append("src"); //$NON-NLS-1$
            
            IPath fullPath = this.getRootPath().append(srcPath);
            
            if (fullPath.toFile().exists())
            {
                // Remove the local servepath 
                return srcPath.toOSString();
            }
            
            return null;
        }
        
        return null;
    }
    
    @Override
    public IPath getLanguageEnvFixPath(IPath languagePath) throws MAKException
    {
        // Language env-fix paths are resolved the same way as MNE env-fix paths.
        return getMNEEnvFixPath(languagePath);
    }

}
