package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.MAKUtil;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.java.JavaCompliance;
import com.galtarel.mak.core.local.Cachable;
import com.galtarel.mak.core.m3.ActionLogDependency;
import com.galtarel.mak.core.m3.classpath.CachableM3File;
import com.galtarel.mak.core.m3.classpath.Classpath;
import com.galtarel.mak.core.m3.classpath.LocalCache;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.m3.classpath.M3ClasspathFile;
import com.galtarel.mak.core.m3.classpath.M3ConfigurationClasspath;
import com.galtarel.mak.core.m3.classpath.M3Path;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.objects.JavaFileObject;
import com.galtarel.mak.core.movex.sandbox.Sandbox;
import com.galtarel.mak.core.movex.sandbox.SandboxComponent;
import com.galtarel.mak.core.movex.sandbox.SandboxContainer;
import com.galtarel.mak.core.movex.sandbox.SandboxEntity;
import com.galtarel.mak.core.movex.sandbox.SandboxFile;
import com.galtarel.mak.core.movex.sandbox.SandboxNode;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.AccessCheckerUtil;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.core.util.FilePaths;
import com.galtarel.mak.util.MAKException;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.RollingFileAppender;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

/**
 * Most interface methods are final here and cannot be overridden. Subclasses supply the abstract
 * members, and two of them, getVersion and getDefaultJavaCompliance, are already called while this
 * constructor runs.
 */
public abstract class AbstractMovexSystem implements MovexSystem
{
    /**
     * Picks the fix folder name that findMarketModInFixes searches, once, at class load. Because
     * LPD.isEnabled() is read only here, a later change to that flag does not affect FIXTYPE.
     */
    static
    {
        if (LPD.isEnabled())
        {
            FIXTYPE = "HFix"; //$NON-NLS-1$
        }
        else
        {
            FIXTYPE = "TFix"; //$NON-NLS-1$
        }
    }

    /**
     * This declaration has no initializer, so the value assigned by the static block above
     * survives. Adding an initializer here would run after that block and overwrite it.
     */
    private static String FIXTYPE;

    /**
     * Class-wide logger for diagnostics. Messages passed to log(String) go instead to the
     * per-environment, per-user file logger built by getLogger.
     */
    protected static final Logger LOGGER = Logger.getLogger(AbstractMovexSystem.class);

    /**
     * Shared zero-length result for listings that are cancelled, that get a too-short name, or
     * that find no UI site.
     */
    protected static final FileObject[] EMPTY_FILEOBJECTS = new FileObject[0];

    private static final String EXTENSION_CLASS = "class"; //$NON-NLS-1$

    private static final String EXTENSION_JAVA = "java"; //$NON-NLS-1$

    private static final String FOLDER_ENV = "env"; //$NON-NLS-1$

    private static final String PATH_MVX = "mvx"; //$NON-NLS-1$

    private static final String PATH_APP = "app"; //$NON-NLS-1$

    private static final String PATH_PGM = "pgm"; //$NON-NLS-1$

    private static final String PATH_PLIST = "plist"; //$NON-NLS-1$

    private static final String PATH_UTIL = "util"; //$NON-NLS-1$

    private static final String PATH_OUT = "out"; //$NON-NLS-1$

    private static final String PATH_OBJ = "obj"; //$NON-NLS-1$

    private static final String PATH_DS = "ds"; //$NON-NLS-1$

    private static final String PATH_DB = "db"; //$NON-NLS-1$

    private static final String PATH_DTA = "dta"; //$NON-NLS-1$

    private static final String PATH_DSP = "dsp"; //$NON-NLS-1$

    private static final String PATH_CUSTOMER = "customer"; //$NON-NLS-1$

    private static final String PATH_MARKET = "market"; //$NON-NLS-1$

    private static final String PATH_RUNTIME = "runtime"; //$NON-NLS-1$

    /**
     * Only package searched for database interface class files: mvx/db/dta.
     */
    protected static final IPath[] DBI_PACKAGES_PATHS = new IPath[]
        {new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_DB).append(AbstractMovexSystem.PATH_DTA) };

    /**
     * Only package searched for data structure sources: mvx/app/ds.
     */
    protected static final IPath[] DS_PACKAGES_PATHS = new IPath[]
        {new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_DS) };

    /**
     * Only package searched for out interface sources: mvx/out/obj.
     */
    protected static final IPath[] OUT_PACKAGES_PATHS = new IPath[]
        {new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_OUT).append(AbstractMovexSystem.PATH_OBJ) };

    /**
     * Ten program packages: pgm, plist and util, each alone and with customer and market
     * subpackages, plus mvx/runtime. Listings walk them in this order, so with an exact name the
     * results for one source path follow this order.
     */
    protected static final IPath[] PROGRAM_PACKAGES_PATHS = new IPath[]
        {new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_PGM),
            new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_PGM).append(AbstractMovexSystem.PATH_CUSTOMER),
            new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_PGM).append(AbstractMovexSystem.PATH_MARKET),

            new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_PLIST),
            new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_PLIST).append(AbstractMovexSystem.PATH_CUSTOMER),
            new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_PLIST).append(AbstractMovexSystem.PATH_MARKET),

            new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_UTIL),
            new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_UTIL).append(AbstractMovexSystem.PATH_CUSTOMER),
            new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_APP).append(AbstractMovexSystem.PATH_UTIL).append(AbstractMovexSystem.PATH_MARKET),

            new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_RUNTIME)
        };

    /**
     * A single path rather than an array. isViewDef compares a file's parent path to it for exact
     * equality, so class files only count as view definitions when they sit directly in
     * mvx/dsp/obj.
     */
    protected static final IPath VIEWDEF_PACKAGES_PATHS = new Path(AbstractMovexSystem.PATH_MVX).append(AbstractMovexSystem.PATH_DSP).append(AbstractMovexSystem.PATH_OBJ);

    private static final String FOLDER_BACKUPS = "backups"; //$NON-NLS-1$

    private static final String FOLDER_DICTIONARIES = "dictionaries"; //$NON-NLS-1$

    private static final String FOLDER_CROSSREF = "indexfiles"; //$NON-NLS-1$

    private static final String FOLDER_ACTIONLOGS = "actions"; //$NON-NLS-1$

    private static final String FOLDER_FILELOCKS = "locks"; //$NON-NLS-1$

    private static final String FOLDER_TOOLS = "tools"; //$NON-NLS-1$

    private static final String FOLDER_LANG = "Languages"; //$NON-NLS-1$

    private static final String FOLDER_MAK = "mak"; //$NON-NLS-1$

    private static final Map<String, Logger> ACTION_LOGGERS = new Hashtable<String, Logger>();

    /**
     * Configuration properties set by init. The configuration name picks the tools configuration
     * folder, and the ID is returned by getID.
     */
    private ConfigurationProperties m_cfg;

    /**
     * Environment properties set by init. They supply the server root, address, port and ID, so
     * getRootPath and every path built from it need init to have run first.
     */
    private EnvironmentProperties m_env;

    /**
     * Environment folder name, set by setEnvironmentName from the first source path whose segment
     * after "env" exists on disk.
     */
    private String m_environment;

    private MovexUISiteList m_uiSites;

    /**
     * Component names in first-seen order without duplicates, filled by parsePaths through
     * addComponent and never cleared, so a second init appends to the names from the first.
     */
    private final List<String> m_components = new ArrayList<String>();

    /**
     * Classpath as FilePaths resolved against the root path. compareClassPath compares against it,
     * and listClassFiles, listCachables and getClassPathAccess iterate it.
     */
    private FilePaths m_classPaths;

    /**
     * Source paths derived from the classpath by the subclass. They feed component parsing, the
     * environment name and listJavaSources.
     */
    private FilePaths m_sourcePaths;

    private FilePaths m_viewPaths;

    private M3Runtime m_runtime;

    /**
     * True only after init has run every step. It stays false when the MVX version folder is
     * missing or when an init step throws.
     */
    private boolean m_isInitialized;

    private JavaCompliance m_compliance;

    private Logger m_logger;

    private Properties m_makHomeProperties;

    /**
     * MAK home folder, computed once by getMAKHomePath and kept even if init later switches to
     * another root.
     */
    private IPath m_makHomePath;

    private MAKCredentialsProvider m_credentialsProvider;

    private LocalCache m_localCache;

    /**
     * Deduplicated classpath entries built by initClasspath, in first-seen order.
     */
    private M3ClassPathEntry[] m_classpath;

    private boolean m_useLocalCache;

    /**
     * Cached list of market folders under the root, filled on the first call to listMarketsPaths
     * and never refreshed.
     */
    private File[] m_marketPaths;

    private Classpath m_classpathObject;

    /**
     * Creates a new MovexSystem
     * 
     * @throws UnsupportedJavaVersionException
     */
    protected AbstractMovexSystem() throws UnsupportedJavaVersionException
    {
        // Runs the JRE check at construction time. Subclass overrides of getDefaultJavaCompliance
        // and getVersion therefore run before the subclass's own field initializers and must not
        // depend on them.
        checkJavaRequirement();
    }

    private void checkJavaRequirement() throws UnsupportedJavaVersionException
    {
        try
        {
            // Compares versions as decimal numbers. For example, a JRE reporting 1.7 against a
            // required 1.8 throws, while 1.8 against 1.8 passes. A value that does not parse only
            // logs a warning and lets construction continue.
            double currentJavaVersion = Double.parseDouble(System.getProperty("java.specification.version")); //$NON-NLS-1$
            String javaSupported = getDefaultJavaCompliance();
            double minVersionRequired = Double.parseDouble(javaSupported);
            if (currentJavaVersion < minVersionRequired)
            {
                throw new UnsupportedJavaVersionException("The current JRE version is " //$NON-NLS-1$
                    + System.getProperty("java.specification.version") + ", but " + javaSupported //$NON-NLS-1$ //$NON-NLS-2$
                    + " or higher is required to create a project against M3BE " + getVersion()); //$NON-NLS-1$
            }
        }
        catch (NumberFormatException e)
        {
            LOGGER.warn("Failed to ensure that min JRE requirement was met", e); //$NON-NLS-1$
        }

    }

    protected final IPath getEnvironmentPath()
    {
        // Resolves to <root>/env/<environment>, so it needs both init and a resolved environment
        // name.
        return getRootPath().append(AbstractMovexSystem.FOLDER_ENV).append(getEnvironmentName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#setMovexUISites(com.galtarel.mak. core.movex.ui.MovexUISiteList)
     */
    @Override
    public final void setMovexUISites(MovexUISiteList sites)
    {
        m_uiSites = sites;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getMovexUISites()
     */
    @Override
    public final MovexUISiteList getMovexUISites()
    {
        return m_uiSites;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getDBInterfaceZipDeployPath (java.lang.String)
     */
    @Override
    public final IPath getDBInterfaceZipDeployPath(String componentName)
    {
        return getDeployJavaPath(componentName);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getDBIZipDeployFile(java.lang.String, java.lang.String)
     */
    @Override
    public final M3File getDBIZipDeployFile(String component, String filename)
    {
        // Builds the backup location by removing the leading segments that the deploy path shares
        // with the environment path. For example, with environment path /r/env/T and deploy file
        // /r/env/T/Fix/C/x.zip, three segments match and the backup becomes <backups>/Fix/C/x.zip.
        IPath deployPath = getDeployJavaPath(component).append(filename);
        M3File file = new M3File(deployPath);
        int matchingFirstSegments = deployPath.matchingFirstSegments(getEnvironmentPath());
        IPath relativePath = deployPath.removeFirstSegments(matchingFirstSegments).makeRelative();
        file.setBackupFile(getMakHomeBackupPath().append(relativePath));
        return file;
    }

    /**
     * Splits with String.split, so the separator is a regular expression. For root /s and input
     * "a, b,,c" with separator ",", blanks are trimmed and skipped and the result is /s/a, /s/b,
     * /s/c. An input with no usable entry logs an error and returns an empty list rather than
     * null.
     */
    protected final List<IPath> parsePathsToList(IPath rootPath, String paths, String separator)
    {
        if (AbstractMovexSystem.LOGGER.isDebugEnabled())
        {
            AbstractMovexSystem.LOGGER.debug("Parsing paths to List. " + paths); //$NON-NLS-1$
        }

        List<IPath> list = new ArrayList<IPath>();
        String[] tmp = paths.split(separator);
        for (int i = 0; i < tmp.length; i++)
        {
            String path = tmp[i].trim();
            if (path.length() > 0)
            {
                if (rootPath != null)
                {
                    list.add(rootPath.append(path));
                }
                else
                {
                    list.add(new Path(path));
                }
            }
        }
        if (list.size() < 1)
        {
            String msg = "Failed to parse paths from \"" + paths + "\""; //$NON-NLS-1$ //$NON-NLS-2$
            AbstractMovexSystem.LOGGER.error(msg);
        }
        return list;
    }

    public final IPath getActionLogEntryPathFromRealFOMPath(IPath fomPath)
    {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getActionLogEntryPathFromRealJavaPath (org.eclipse.core.runtime.IPath)
     */
    @Override
    public final IPath getActionLogEntryPathFromRealJavaPath(IPath path)
    {
        // Drops as many leading segments as the environment path has, then the device, to get a
        // path relative to the environment. For example, C:/M3/env/T/Fix/C/HFix/src/X.java with
        // environment path C:/M3/env/T (three segments) becomes Fix/C/HFix/src/X.java. The input
        // is assumed to lie under the environment path, because only the segment count is used.
        return path.removeFirstSegments(getEnvironmentPath().segmentCount()).setDevice(null).makeRelative();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getActionLogEntryPathFromRealLanguageZip(java.lang.String)
     */
    @Override
    public final IPath getActionLogEntryPathFromRealLanguageZip(String component)
    {
        // Gives the language zip location relative to the root,
        // _db_data/<component>/<version>/<fix folder 0>. getLanguageZipDeployPath resolves the
        // same layout under the root and under the backup folder.
        return getDatabaseDataFolder().append(component).append(getVersion()).append(MovexCst.getFixFolder(0));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getActionLogEntryPathFromRealViewDefPath(java.lang.String)
     */
    @Override
    public IPath getActionLogEntryPathFromRealViewDefPath(String componentName)
    {
        // Not final, so subclasses may override it. Here the result is viewDef_<component>/_HFix
        // with no root, for example viewDef_/C/_HFix for component C, because append adds separate
        // segments.
        return new Path("viewDef_").append(componentName).append("_HFix");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getActionLogPath()
     */
    @Override
    public final IPath getActionLogPath()
    {
        // Creates the actions folder on every call as a side effect. The result of mkdirs is
        // ignored, so a folder that cannot be created only shows up when later file operations
        // fail.
        IPath path = getToolsEnvironmentPath().append(AbstractMovexSystem.FOLDER_ACTIONLOGS);
        path.toFile().mkdirs();
        return path;
    }

    protected final IPath getComponentFixPath(String component)
    {
        // Same Fix/<component> layout that getJavaSourceFromFix, findMarketModInFixes and the
        // sandbox scan read under the environment path.
        return getEnvironmentPath().append("Fix").append(component); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getConfigurationProperties()
     */
    @Override
    public final ConfigurationProperties getConfigurationProperties()
    {
        return m_cfg;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getCrossReferencePath()
     */
    @Override
    public final IPath getCrossReferencePath()
    {
        return getToolsConfigurationPath().append(AbstractMovexSystem.FOLDER_CROSSREF);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getDBInterfaceActionLogEntryPath (java.lang.String, java.lang.String)
     */
    @Override
    public final IPath getDBInterfaceActionLogEntryPath(String componentName, String fixFolder)
    {
        // Relative counterpart of the layout under the environment path. Appending this result to
        // getEnvironmentPath() yields the real fix folder.
        return new Path("Fix").append(componentName).append(fixFolder); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getDataDictionaryPath()
     */
    @Override
    public final IPath getDataDictionaryPath()
    {
        return getToolsConfigurationPath().append(AbstractMovexSystem.FOLDER_DICTIONARIES);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getDeployJavaBinaryPaths (java.lang.String, java.lang.String)
     */
    @Override
    public abstract IPath[] getDeployJavaBinaryPaths(String componentName, String userName);

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core .movex.MovexSystem#getDeployJavaSourcePath(java.lang.String, java.lang.String)
     */
    @Override
    public final IPath getDeployJavaSourcePath(String componentName, String userName)
    {
        // A null or empty user gives the shared <deploy>/src; any other user gets a private
        // <deploy>/<user>/src.
        if (userName != null && userName.length() > 0)
        {
            return getDeployJavaPath(componentName).append(userName).append("src"); //$NON-NLS-1$
        }
        return getDeployJavaPath(componentName).append("src"); //$NON-NLS-1$
    }

    protected abstract IPath getDeployJavaPath(String componentName);

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getDSPackages()
     */
    @Override
    public final IPath[] getDSPackages()
    {
        return AbstractMovexSystem.DS_PACKAGES_PATHS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getEnvironmentName()
     */
    @Override
    public final String getEnvironmentName()
    {
        return m_environment;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getFileLocksPath()
     */
    @Override
    public final IPath getFileLocksPath()
    {
        IPath path = getToolsEnvironmentPath().append(AbstractMovexSystem.FOLDER_FILELOCKS);
        path.toFile().mkdirs();
        return path;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getJavaPackagePath(com.galtarel.mak.core.actionlog.ActionLogEntry)
     */
    @Override
    public final IPath getJavaPackagePath(ActionLogEntry entry)
    {
        // Drops one more segment than getRelativeJavaPath. For example, a target path
        // Fix/C/HFix/src/mvx/app/pgm/P.java becomes src/mvx/app/pgm/P.java there, and
        // mvx/app/pgm/P.java here.
        return getRelativeJavaPath(entry).removeFirstSegments(1);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getJavaSourceFromHFix(java.lang.String, org.eclipse.core.runtime.IPath)
     */
    @Override
    public final IPath getJavaSourceFromHFix(String component, IPath containerPath)
    {
        return getJavaSourceFromFix(component, containerPath, "HFix"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getJavaBinaryPathsFromHFix(java.lang.String)
     */
    @Override
    public final IPath[] getJavaBinaryPathsFromHFix(String component)
    {
        return getJavaBinaryPathsFromFix(component, "HFix"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getJavaBinaryPathsFromVFix(java.lang.String)
     */
    @Override
    public final IPath[] getJavaBinaryPathsFromVFix(String component)
    {
        return getJavaBinaryPathsFromFix(component, "VFix"); //$NON-NLS-1$
    }

    protected abstract IPath[] getJavaBinaryPathsFromFix(String component, String fixLevel);

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getOutPackages()
     */
    @Override
    public final IPath[] getOutPackages()
    {
        return AbstractMovexSystem.OUT_PACKAGES_PATHS;
    }

    protected abstract String componentFromViewPath(String string);

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getDatabaseDataFolder()
     */
    @Override
    public final IPath getDatabaseDataFolder()
    {
        return new Path("_db_data"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getEnvironmentProperties()
     */
    @Override
    public final EnvironmentProperties getEnvironmentProperties()
    {
        return m_env;
    }

    private IPath getJavaSourceFromFix(String component, IPath containerPath, String fix)
    {
        // Resolves to <env>/Fix/<component>/<fix>/src/<container path>, the real source location
        // of a fix-level file.
        return getEnvironmentPath().append("Fix").append(component).append(fix).append("src").append(containerPath); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getJavaSourceFromVFix(java.lang.String, org.eclipse.core.runtime.IPath)
     */
    @Override
    public final IPath getJavaSourceFromVFix(String component, IPath containerPath)
    {
        return getJavaSourceFromFix(component, containerPath, "VFix"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getJavaAnnotationReport(java.lang.String, org.eclipse.core.runtime.IPath, java.lang.String, boolean)
     */
    @Override
    public final IPath getJavaAnnotationReport(String component, IPath containerPath, String fixLevel, boolean delta)
    {
        // Derives the report name from the container's file name. For example, mvx/app/pgm/P.java
        // with delta true becomes mvx/app/pgm/P_delta_report.java, placed under
        // <env>/Fix/<component>/<fixLevel>/metadata/src.
        String reportName;
        if (delta)
        {
            reportName = containerPath.removeFileExtension().lastSegment() + "_delta_report.java";
        }
        else
        {
            reportName = containerPath.removeFileExtension().lastSegment() + "_all_report.java";
        }
        IPath reportPath = containerPath.removeLastSegments(1).append(reportName);
        return getEnvironmentPath().append("Fix").append(component).append(fixLevel).append("metadata").append("src").append(reportPath);
    }

    /**
     * Matches the prefix case-insensitively but returns it as passed, not in the stored case. With
     * no match it falls back to the first parsed component, and with no components at all to
     * "MVX".
     */
    protected final String getLanguageComponent(String prefix)
    {
        String[] components = listComponents();
        for (int i = 0; i < components.length; i++)
        {
            if (prefix.equalsIgnoreCase(components[i]))
            {
                return prefix;
            }
        }
        if (components.length > 0)
        {
            return components[0];
        }
        return "MVX"; //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getLanguageZipDeployPath(java.lang.String, java.lang.String)
     */
    @Override
    public final M3File getLanguageZipDeployPath(String component, String zipFile)
    {
        // Real file under <root>/_db_data/<component>/<version>/<fix folder 0>/<zip>. The backup
        // mirrors the same relative path under the backup folder, so restoring needs only the
        // relative part.
        M3File m3File = new M3File(getRootPath().append(getDatabaseDataFolder()).append(component).append(getVersion())
            .append(MovexCst.getFixFolder(0)).append(zipFile));
        IPath backupFile = getMakHomeBackupPath().append(getDatabaseDataFolder()).append(component).append(getVersion())
            .append(MovexCst.getFixFolder(0)).append(zipFile);
        m3File.setBackupFile(backupFile);
        return m3File;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getProgramPackages()
     */
    @Override
    public final IPath[] getProgramPackages()
    {
        return AbstractMovexSystem.PROGRAM_PACKAGES_PATHS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getRealDBIZipPath(com.galtarel.mak.core.actionlog.ActionLogEntry)
     */
    @Override
    public final M3File getRealDBIZipPath(ActionLogEntry entry)
    {
        // The action log entry path is relative to the environment, so the real file and its
        // backup share the same relative path under two different bases.
        M3File m3File = new M3File(getEnvironmentPath().append(entry.toPath()));
        m3File.setBackupFile(getMakHomeBackupPath().append(entry.toPath()));
        return m3File;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getRealFieldHelpPath(com.galtarel.mak.core.actionlog.ActionLogEntry)
     */
    @Override
    public final M3File getRealFieldHelpPath(ActionLogEntry entry) throws MAKException
    {
        // Takes its paths from the master UI site. A backup path is set only when the file exists;
        // otherwise the returned M3File has none and a warning is logged instead of an exception.
        MovexUISite mui = getMovexUISites().getMasterSite();
        IPath fieldHelpPath = mui.getRealFieldHelpPath(entry.getComponent(), entry.toPath());
        M3File file = new M3File(fieldHelpPath);
        if ((!fieldHelpPath.isEmpty()) && (fieldHelpPath.toFile().exists()))
        {
            // Keeps the last segment of the field help root in the backup path. For example, with
            // root /u/FieldHelp (two segments) and file /u/FieldHelp/C/x.html, one segment is
            // removed and the backup becomes <backups>/FieldHelp/C/x.html.
            IPath backupFile = getMakHomeBackupPath().append(fieldHelpPath.removeFirstSegments((mui.getFieldHelpPath().segmentCount() - 1)));
            file.setBackupFile(backupFile);
        }
        else
        {
            String msg = "Failed to find Field Help '" + entry.toPath() + "'. " //$NON-NLS-1$ //$NON-NLS-2$
                + "Check the language path(s) specified for project '" + m_cfg.getName() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.warn(msg);
        }
        return file;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getRealJavaPath(com.galtarel.mak.core.actionlog.ActionLogEntry)
     */
    @Override
    public final M3File getRealJavaPath(ActionLogEntry entry)
    {
        M3File m3File = new M3File(getEnvironmentPath().append(entry.toPath()));
        m3File.setBackupFile(getMakHomeBackupPath().append(entry.toPath()));
        return m3File;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getRealLanguagePath(com.galtarel.mak.core.actionlog.ActionLogEntry)
     */
    @Override
    public final M3File getRealLanguagePath(ActionLogEntry entry) throws MAKException
    {
        MovexUISite mui = getMovexUISites().getMasterSite();
        // Looks in the site's language deploy folder first and falls back to the plain language
        // folder when the file is not there. Only the entry's last segment, the file name, is
        // used.
        IPath languagePath = mui.getLanguageDeployPath(this).append(entry.toPath().lastSegment());
        if (!languagePath.toFile().exists())
        {
            languagePath = mui.getLanguagePath().append(entry.toPath().lastSegment());
        }
        M3File m3File = new M3File(languagePath);
        // When neither location has the file, the fallback path is still returned, after a
        // warning. No backup file is set on language files.
        if (!languagePath.toFile().exists())
        {
            String msg = "Failed to find Language '" + entry.toPath() + "'. " //$NON-NLS-1$ //$NON-NLS-2$
                + "Check the language path(s) specified for project '" + m_cfg.getName() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
            LOGGER.warn(msg);
        }
        return m3File;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getRealLanguageZipPath(com.galtarel.mak.core.actionlog.ActionLogEntry)
     */
    @Override
    public final M3File getRealLanguageZipPath(ActionLogEntry entry)
    {
        // Resolved against the root rather than the environment folder, because language zips live
        // under the root-level _db_data layout.
        M3File m3File = new M3File(getRootPath().append(entry.toPath()));
        IPath backupFile = getMakHomeBackupPath().append(entry.toPath());
        m3File.setBackupFile(backupFile);
        return m3File;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getRealViewDefinitionPath (com.galtarel.mak.core.actionlog.ActionLogEntry)
     */
    @Override
    public M3File getRealViewDefinitionPath(ActionLogEntry entry) throws MAKException
    {
        // The master site returns the folder holding view definitions. A null or empty result is
        // the only case here that throws instead of warning.
        IPath path = getMovexUISites().getMasterSite().getViewDefHFixPath(entry.getFileName(), this, entry.getComponent());
        if ((path == null) || (path.isEmpty()))
        {
            throw new MAKException("Couldn't lookup the real location of action log entry " + entry.toPath() //$NON-NLS-1$
                + ". Check the UI path settings"); //$NON-NLS-1$
        }
        else
        {
            IPath relativePath;
            // Two-segment entry paths get the first two characters of the file name inserted as a
            // subfolder, matching the real layout. For example, V/ABCDSP.mvx becomes
            // V/AB/ABCDSP.mvx. File names shorter than two characters make substring throw.
            if (entry.toPath().segmentCount() == 2)
            {
                relativePath = entry.toPath().removeLastSegments(1).append(entry.toPath().lastSegment().substring(0, 2)).append(entry.toPath().lastSegment());
            }
            else
            {
                relativePath = entry.toPath();
            }
            // The real file sits in a two-character subfolder named after the start of its file
            // name. The existence check that follows tests the parent folder, not the file itself.
            M3File m3File = new M3File(path.append(entry.getFileName().substring(0, 2)).append(entry.getFileName()));
            if (!path.toFile().exists())
            {
                String msg = "Failed to find View Definition '" + entry.toPath() + "'. " //$NON-NLS-1$ //$NON-NLS-2$
                    + "Check the view definition path specified for project '" + m_cfg.getName() + "'"; //$NON-NLS-1$ //$NON-NLS-2$
                LOGGER.warn(msg);
            }
            else
            {
                // Backup goes to <backups>/<last segment of the site folder>/<relative path>, so
                // view definitions from different site folders stay apart.
                IPath backupFile = getMakHomeBackupPath().append(path.lastSegment()).append(relativePath);
                m3File.setBackupFile(backupFile);
            }
            return m3File;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getRelativeJavaPath(com.galtarel.mak.core.actionlog.ActionLogEntry)
     */
    @Override
    public final IPath getRelativeJavaPath(ActionLogEntry entry)
    {
        // Drops the first three segments of the entry's target path, leaving the path from the fix
        // folder's content downward.
        return new Path(entry.getTargetPath()).removeFirstSegments(3);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getRootPath()
     */
    @Override
    public final IPath getRootPath()
    {
        // Reads the environment properties, so this and every path derived from the root throw if
        // init has not set them yet.
        return m_env.getServerRootPath();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getServerAddress()
     */
    @Override
    public final String getServerAddress()
    {
        return m_env.getServerAddress();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getServerPort()
     */
    @Override
    public final int getServerPort()
    {
        return m_env.getServerPort();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getSpDBInterfacePrefixPath(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public final IPath getSpDBInterfacePrefixPath(String component, String spPrefix, String spNumber)
    {
        return getSpJavaPrefixPath(component, spPrefix, spNumber);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getSpFieldHelpPath(java.lang.String, org.eclipse.core.runtime.IPath)
     */
    @Override
    public final IPath getSpFieldHelpPath(String component, IPath actionLogEntryPath) throws MAKException
    {
        MovexUISite mui = getMovexUISites().getMasterSite();
        return mui.getFieldHelpSPPath(getVersion(), component, actionLogEntryPath);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getSpJavaPath(java.lang.String, java.lang.String, java.lang.String, org.eclipse.core.runtime.IPath)
     */
    @Override
    public final IPath getSpJavaPath(String component, String spPrefix, String spNumber, IPath actionLogPath)
    {
        // Strips the same three leading segments as getRelativeJavaPath. For example, component C,
        // prefix SP, number 3 and path Fix/C/HFix/src/a.java give C/<version>/SP3/src/a.java.
        return getSpJavaPrefixPath(component, spPrefix, spNumber).append(actionLogPath.removeFirstSegments(3));
    }

    protected IPath getSpJavaPrefixPath(String component, String spPrefix, String spNumber)
    {
        // The service pack folder name is the prefix and number joined without a separator, for
        // example SP and 3 give SP3.
        return new Path(component).append(getVersion()).append(spPrefix + spNumber);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getSpLanguagePath(java.lang.String, java.lang.String, java.lang.String, org.eclipse.core.runtime.IPath)
     */
    @Override
    public final IPath getSpLanguagePath(String component, String spPrefix, String spNumber, IPath entryPath)
    {
        // Keeps only the file name of the entry path, so language files in a service pack sit flat
        // in _db_data/<component>/<version>/<prefix+number>.
        return getDatabaseDataFolder().append(component).append(getVersion()).append(spPrefix + spNumber).append(entryPath.lastSegment());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getSpViewDefMEXPath(java.lang.String, java.lang.String, java.lang.String, org.eclipse.core.runtime.IPath)
     */
    @Override
    public final IPath getSpViewDefMEXPath(String component, String spPrefix, String spNumber, IPath path)
    {
        // Same layout as getSpViewDefPath, under a first segment MEX_<version>.
        return new Path("MEX_" + getVersion()).append(getSpViewDefPath(component, spPrefix, spNumber, path));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getSpViewDefMNEPath(java.lang.String, java.lang.String, java.lang.String, org.eclipse.core.runtime.IPath)
     */
    @Override
    public final IPath getSpViewDefMNEPath(String component, String spPrefix, String spNumber, IPath path)
    {
        // Same layout as getSpViewDefPath, under a first segment MNE_<version>.
        return new Path("MNE_" + getVersion()).append(getSpViewDefPath(component, spPrefix, spNumber, path));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getSpViewDefPath(java.lang.String, java.lang.String, java.lang.String, org.eclipse.core.runtime.IPath)
     */
    @Override
    public IPath getSpViewDefPath(String component, String spPrefix, String spNumber, IPath path)
    {
        IPath spPath = new Path("ViewDefinitions");
        // A null or empty number leaves out the trailing _<number>. For example, prefix SP,
        // component C, number 3 and file ABCDSP.mvx give
        // ViewDefinitions/viewDef_SP_C_3/AB/ABCDSP.mvx.
        if ((spNumber != null) && (spNumber.length() > 0))
        {
            spPath = spPath.append("viewDef_" + spPrefix + "_" + component + "_" + spNumber);
        }
        else
        {
            spPath = spPath.append("viewDef_" + spPrefix + "_" + component);
        }
        spPath = spPath.append(path.lastSegment().substring(0, 2)).append(path.lastSegment());
        return spPath;
    }

    private IPath getToolsConfigurationPath()
    {
        // Per-configuration folder under the tools environment path. Cross-reference and data
        // dictionary folders live below it, so they are kept apart for each configuration name.
        return getToolsEnvironmentPath().append(m_cfg.getName());
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getVersion()
     */
    @Override
    public abstract String getVersion();

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getViewDefPackages()
     */
    @Override
    public final IPath getViewDefPackages()
    {
        return AbstractMovexSystem.VIEWDEF_PACKAGES_PATHS;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core .movex.MovexSystem#init(com.galtarel.mak.core.movex.EnvironmentProperties,
     * com.galtarel.mak.core.movex.ConfigurationProperties, com.galtarel.mak.core.movex.ui.MovexUISiteList)
     */
    @Override
    public final void init(EnvironmentProperties environment, ConfigurationProperties configuration, MovexUISiteList uiSites) throws MAKException
    {
        // Resets the flag first so that an early return or an exception leaves the system marked
        // uninitialized. Environment and configuration are stored before the version check, so
        // getRootPath works even when init gives up.
        try
        {
            m_isInitialized = false;
            m_env = environment;
            m_cfg = configuration;
            if (uiSites != null)
            {
                m_uiSites = uiSites;
            }
            else
            {
                m_uiSites = new MovexUISiteList();
            }

            // A root without <root>/<MVX constant>/<version> is treated as not matching this
            // version. init returns quietly, with no classpath, source paths or components parsed.
            if (!m_env.getServerRootPath().append(MovexCst.MVX).append(getVersion()).toFile().exists())
            {
                AbstractMovexSystem.LOGGER.debug("Not a valid " + getVersion() + " root path"); //$NON-NLS-1$ //$NON-NLS-2$
                return;
            }
            // The order matters: parsePaths fills the source paths that setEnvironmentName reads,
            // and the subclass hook addMovexUISites runs only after the environment name is known.
            parsePaths(m_env.getServerRootPath(), m_cfg.getClassPath());
            m_viewPaths = new FilePaths(m_cfg.getViewPath(), ","); //$NON-NLS-1$
            setEnvironmentName();
            addMovexUISites(m_uiSites);
            m_isInitialized = true;
        }
        catch (MAKException e)
        {
            // Wraps the failure, most likely the MAKException from setEnvironmentName, with the
            // cause kept.
            throw new MAKException("Failed to initialize M3 settings", e); //$NON-NLS-1$
        }
    }

    protected abstract void addMovexUISites(MovexUISiteList sites);

    /**
     * A null monitor counts as not cancelled. Callers that also call beginTask or worked still
     * need a non-null monitor.
     */
    protected final boolean isCanceled(IProgressMonitor monitor)
    {
        if ((monitor != null) && (monitor.isCanceled()))
        {
            return true;
        }
        return false;
    }

    /**
     * False for null and for paths that do not exist on disk.
     */
    protected final boolean ispPathOK(IPath path)
    {
        if ((path != null) && (path.toFile().exists()))
        {
            return true;
        }
        return false;
    }

    private FileObject[] listClassFiles(IPath[] packages, String name, IProgressMonitor monitor)
    {
        return listClassFiles(packages, name, monitor, null);
    }

    /**
     * Normalizes the name to a class file name; for example, P and P.java both become P.class.
     * Only classpath entries that pass isBinFolder and have a parsable component are searched.
     * Cancellation returns the shared empty array and discards results found so far. The monitor
     * must not be null, because beginTask is called without a check.
     */
    private FileObject[] listClassFiles(IPath[] packages, String name, IProgressMonitor monitor, String filter)
    {
        List<FileObject> result = new ArrayList<FileObject>();
        IPath classFile = new Path(name);
        if ((classFile.getFileExtension() == null) || (!classFile.getFileExtension().equals(AbstractMovexSystem.EXTENSION_CLASS)))
        {
            classFile = classFile.removeFileExtension().addFileExtension(AbstractMovexSystem.EXTENSION_CLASS);
        }
        IPath rootPath = getRootPath();
        IPath[] paths = getClassPath().toPathArray();
        monitor.beginTask("List class files", paths.length);
        List<String> list = new ArrayList<String>();
        try
        {
            for (int i = 0; i < paths.length; i++)
            {
                if (isCanceled(monitor))
                {
                    return EMPTY_FILEOBJECTS;
                }

                if (!isBinFolder(paths[i]))
                {
                    continue;
                }

                // Parse the component name once per classpath entry
                String component = parseComponentFromPath(paths[i]);
                if (component == null)
                {
                    continue;
                }

                for (int k = 0; k < packages.length; k++)
                {
                    IPath packagePath = packages[k];
                    IPath fullPath = paths[i].append(packagePath).append(classFile);

                    // Two different ways of searching here. If not filtering on name, check
                    // only for filename. If filtering on name, use filter to list all matching files
                    if (filter == null)
                    {
                        // Exact-name mode: one existence test per package, with no duplicate check
                        // across classpath entries. The same class in two bin folders therefore
                        // appears twice.
                        if (fullPath.toFile().exists())
                        {
                            // Were on a case-unsensitive file system. Make sure the name case is ok
                            classFile = new Path(getFileNameWithPreservedCase(fullPath));
                            IPath relativePath = packagePath.append(classFile);
                            // Arguments in order: the component, the path relative to the bin
                            // folder, the full path, and the path relative to the root with the
                            // device removed.
                            result.add(new JavaFileObject(component, relativePath, fullPath, fullPath.removeFirstSegments(rootPath.segmentCount()).setDevice(null)));
                        }
                    }
                    else
                    {
                        // Prefix mode: the filter lists every class file whose name starts with
                        // the search name, compared case-insensitively. Names containing $ are
                        // excluded, which drops inner and anonymous classes. A missing package
                        // folder makes listFiles return null, and the loop below allows for that.
                        File[] files = paths[i].append(packagePath).toFile().listFiles(new FilenameFilter()
                        {
                            @Override
                            public boolean accept(File localDir, String localName)
                            {
                                String lowerName = localName.toLowerCase();
                                String lowerFilter = name.toLowerCase();

                                // Filter anonymous classes and class files in other formats
                                if ((lowerName.startsWith(lowerFilter)) && (lowerName.endsWith(AbstractMovexSystem.EXTENSION_CLASS)) && !(lowerName.contains("$"))) //$NON-NLS-1$
                                {
                                    return true;
                                }
                                return false;
                            }
                        });
                        for (int m = 0; (files != null) && (m < files.length); m++)
                        {
                            fullPath = paths[i].append(packagePath).append(files[m].getName());
                            IPath relativePath = packagePath.append(files[m].getName());

                            // Check if this one is already in the list
                            String reference = component + "/" + files[m].getName();
                            // Deduplicates on component/file name across all bin folders and
                            // packages, so the first classpath entry that has a name wins.
                            if (!list.contains(reference))
                            {
                                result.add(new JavaFileObject(component, relativePath, fullPath, fullPath.removeFirstSegments(rootPath.segmentCount()).setDevice(null)));
                                list.add(reference);
                                // Update progress monitor 
                                monitor.worked((m / files.length));
                            }
                        }
                    }
                }
                // Update progress monitor 
                monitor.worked(1);
            }
            return result.toArray(new JavaFileObject[result.size()]);
        }
        finally
        {
            monitor.done();
        }
    }

    /**
     * Matches the OS string of the path, so only backslash-separated paths ending in \binopt or
     * \bindbg, with or without a trailing backslash, count. For example, C:\M3\MVX\V\base\bindbg
     * matches, while a path ending in bindbg\lib does not.
     */
    private boolean isBinFolder(IPath path)
    {
        // Only Java source and binary paths from the following folders will be listed
        return path.toOSString().matches(".*\\\\bin(opt|dbg)[\\\\]{0,1}");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#listDataStructures(java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public final FileObject[] listDataStructures(String name, IProgressMonitor monitor)
    {
        // Names shorter than six characters return nothing without touching the disk.
        if (name.length() < 6)
        {
            return EMPTY_FILEOBJECTS;
        }
        return listJavaSources(AbstractMovexSystem.DS_PACKAGES_PATHS, name, monitor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#listDBInterfaces(java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public final FileObject[] listDBInterfaces(String name, IProgressMonitor monitor)
    {
        // Names shorter than six characters return nothing. Otherwise it runs an exact-name search
        // of mvx/db/dta in the classpath bin folders.
        if (name.length() < 6)
        {
            return EMPTY_FILEOBJECTS;
        }
        return listClassFiles(AbstractMovexSystem.DBI_PACKAGES_PATHS, name, monitor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#listFieldHelpFiles(java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public final FileObject[] listFieldHelpFiles(String name, IProgressMonitor monitor)
    {
        return listFieldHelpFiles(name, monitor, null);
    }

    public final FileObject[] listFieldHelpFiles(String name, IProgressMonitor monitor, String filter)
    {
        // Counts as one unit of work; done is called in the finally block on every path out,
        // including the early returns.
        monitor.beginTask("List field help files", 1);
        try
        {
            if (filter == null)
            {
                // Without a filter, names shorter than four characters return nothing; with a
                // filter, any length is passed on.
                if (name.length() < 4)
                {
                    return EMPTY_FILEOBJECTS;
                }
            }

            // Field help names are passed on upper-cased.
            String validName = name.toUpperCase();
            try
            {
                MovexUISite uiSite = getMovexUISites().getMasterSite();
                if (uiSite != null)
                {
                    // Searches every parsed component. A missing master site, or a MAKException
                    // from it, ends in the shared empty result.
                    return uiSite.listFieldHelpObjects(null, listComponents(), validName, filter);
                }
            }
            catch (MAKException e)
            {
                // We haven't found it if the above function fails!
            }
            return EMPTY_FILEOBJECTS;
        }
        finally
        {
            monitor.done();
        }
    }

    private FileObject[] listJavaSources(IPath[] packages, String className, IProgressMonitor monitor)
    {
        return listJavaSources(packages, className, monitor, null);
    }

    /**
     * Works like listClassFiles but walks the source paths and reads a program description from
     * each hit. Sources whose component does not parse or is empty are skipped. Unlike
     * listClassFiles it neither begins nor ends a monitor task; it only checks for cancellation
     * and reports work.
     */
    private FileObject[] listJavaSources(IPath[] packages, String className, IProgressMonitor monitor, String filter)
    {
        List<FileObject> sources = new ArrayList<FileObject>();
        IPath javaFile = new Path(className);
        if ((javaFile.getFileExtension() == null) || (!javaFile.getFileExtension().equals(AbstractMovexSystem.EXTENSION_JAVA)))
        {
            javaFile = javaFile.removeFileExtension().addFileExtension(AbstractMovexSystem.EXTENSION_JAVA);
        }
        IPath rootPath = getRootPath();
        IPath[] sourcePaths = getSourcePath().toPathArray();
        List<String> list = new ArrayList<String>();

        for (int i = 0; i < sourcePaths.length; i++)
        {
            if (isCanceled(monitor))
            {
                return EMPTY_FILEOBJECTS;
            }

            // Parse the component name once per source path
            String component = parseComponentFromPath(sourcePaths[i]);
            if ((component == null) || (component.length() < 1))
            {
                continue;
            }

            for (int k = 0; k < packages.length; k++)
            {
                IPath packagePath = packages[k];
                IPath fullPath = sourcePaths[i].append(packagePath).append(javaFile);
                // Two different ways of searching here. If not filtering on name, check
                // only for filename. If filtering on name, use filter to list all matching files
                if (filter == null)
                {
                    // Exact-name mode skips files that isMIREPUPD recognizes, even when asked for
                    // by exact name.
                    if ((fullPath.toFile().exists()) && !(isMIREPUPD(fullPath.toFile().getName())))
                    {
                        String pgmDescription = extractPgmDescription(fullPath);

                        // Were on a case-unsensitive file system. Make sure the name case is ok
                        javaFile = new Path(getFileNameWithPreservedCase(fullPath));
                        IPath relativePath = packagePath.append(javaFile);
                        FileObject fileObject = new JavaFileObject(component, relativePath, fullPath, fullPath.removeFirstSegments(rootPath.segmentCount()).setDevice(null));
                        ((JavaFileObject) fileObject).setPgmDescription(pgmDescription);
                        sources.add(fileObject);
                    }
                }
                else
                {
                    File[] files = sourcePaths[i].append(packagePath).toFile().listFiles(new FilenameFilter()
                    {
                        @Override
                        public boolean accept(File localDir, String localName)
                        {
                            String lowerName = localName.toLowerCase();
                            String lowerFilter = className.toLowerCase();

                            // Filter MIREP and other MI special program names and such containing $
                            if (isMIREPUPD(localName))
                            {
                                return false;
                            }

                            // An empty filter lists every .java file without $ in the package. Any
                            // other filter narrows by the class name as prefix, not by the filter
                            // text.
                            if (("".equals(filter)) && (lowerName.endsWith(AbstractMovexSystem.EXTENSION_JAVA)) && !(lowerName.contains("$")))
                            {
                                return true;
                            }

                            if ((lowerName.startsWith(lowerFilter)) && (lowerName.endsWith(AbstractMovexSystem.EXTENSION_JAVA)) && !(lowerName.contains("$")))
                            {
                                return true;
                            }
                            return false;
                        }
                    });
                    for (int m = 0; (files != null) && (m < files.length); m++)
                    {
                        fullPath = sourcePaths[i].append(packagePath).append(files[m].getName());
                        IPath relativePath = packagePath.append(files[m].getName());
                        String pgmDescription = extractPgmDescription(fullPath);
                        FileObject fileObject = new JavaFileObject(component, relativePath, fullPath, fullPath.removeFirstSegments(rootPath.segmentCount()).setDevice(null));
                        // Check if this one is already in the list
                        String reference = fileObject.getComponent() + "/" + fileObject.getQualifiedName();
                        if (!list.contains(reference))
                        {
                            ((JavaFileObject) fileObject).setPgmDescription(pgmDescription);
                            sources.add(fileObject);
                            list.add(reference);
                            // Update progress monitor 
                            monitor.worked((m / files.length));
                        }

                        if (isCanceled(monitor))
                        {
                            return EMPTY_FILEOBJECTS;
                        }
                    }
                }
            }
        }
        return sources.toArray(new JavaFileObject[sources.size()]);
    }

    /**
     * Matches names ending in MI_, then letters or digits, an underscore, digits and .java or
     * .class. For example, ABCMI_X1_2.java matches, but ABCMI_X1.java does not, because it lacks
     * the trailing _<digits>.
     */
    protected final boolean isMIREPUPD(String fileName)
    {
        // Filter MIREP and other MI special program names and such containing $
        return (fileName.matches(".*MI_[a-zA-Z\\d]+_\\d+\\.(java|class)"));
    }

    /**
     * Reads one byte at a time and turns each byte into one char, so the marker checks assume
     * ASCII text. Each completed line ends the search when it starts with "public class", which
     * gives an empty description, or when it contains the HTML title marker after its first
     * character. If neither happens, the text after the last newline is returned as is.
     */
    private String extractPgmDescription(IPath path)
    {
        File file = path.toFile();
        StringBuffer sb = new StringBuffer();
        BufferedInputStream reader = null;
        try
        {
            reader = new BufferedInputStream(new FileInputStream(file));
            int b = 0;
            while ((b = reader.read()) >= 0)
            {
                sb.append(((char) b));
                if ((char) b == '\n')
                {
                    String line = sb.toString().trim();
                    if ((line.startsWith("public class")))
                    {
                        // Once we come to the first class in the program, we've missed the description line, if there is one
                        return "";
                    }
                    else if (line.indexOf("<BR><B><FONT SIZE=+2>") > 0)
                    {
                        // Never use the HTML
                        return fixDescription(line);
                    }
                    sb = new StringBuffer();
                }
            }
        }
        catch (FileNotFoundException e)
        {
            // Something went wrong, but the list operation should not fail because of this
            AbstractMovexSystem.LOGGER.error(e);
        }
        catch (IOException e)
        {
            // Something went wrong, but the list operation should not fail because of this
            AbstractMovexSystem.LOGGER.error(e);
        }
        finally
        {
            // Closes the stream on every path out, including the early returns from inside the
            // loop.
            IOUtils.closeQuietly(reader);
        }
        return sb.toString();
    }

    /**
     * For a line such as " * <BR><B><FONT SIZE=+2>Work with items</FONT></B><BR><BR>", it takes
     * the text between the markers, removes a leading "work with" in any case, and gives
     * "Description: Items". A missing end marker takes the rest of the line. Any exception, for
     * example an end marker before the start marker, is logged and yields "".
     */
    private String fixDescription(String line)
    {
        try
        {
            String markStart = "<BR><B><FONT SIZE=+2>";
            String markEnd = "</FONT></B><BR><BR>";
            String trimString = "work with";
            int offset = line.indexOf(markStart);
            int width = line.indexOf(markEnd);
            StringBuffer fixed = new StringBuffer();
            String temp = "";
            if (width < 0)
            {
                temp = line.substring(offset + markStart.length()).trim();
            }
            else
            {
                temp = line.substring(offset + markStart.length(), width).trim();
            }

            offset = temp.toLowerCase().indexOf(trimString);
            // The lead-in is removed only when it starts the title; "Items to work with" stays as
            // it is.
            if (offset == 0)
            {
                temp = temp.substring(offset + trimString.length()).trim();
            }
            // An empty title, for example one that was only "Work with", gives an empty string
            // rather than a bare "Description: ".
            if (temp.length() > 0)
            {
                fixed.append("Description: ");
                fixed.append(temp.substring(0, 1).toUpperCase());
                fixed.append(temp.substring(1));
            }
            return fixed.toString();
        }
        catch (Exception e)
        {
            // Something's changed with the format of this line, if so it's not too important.
            AbstractMovexSystem.LOGGER.error("Failed to find program description", e);
            return "";
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#listOutInterfaces(java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public final FileObject[] listOutInterfaces(String name, IProgressMonitor monitor)
    {
        String modifiedName;
        // Names of six or more characters keep their first six and get OUT appended. For example,
        // ABC123XYZ is searched as ABC123OUT. Shorter names are searched unchanged and have no
        // minimum length.
        if (name.length() >= 6)
        {
            modifiedName = name.substring(0, 6) + "OUT";
        }
        else
        {
            modifiedName = name;
        }
        return listJavaSources(AbstractMovexSystem.OUT_PACKAGES_PATHS, modifiedName, monitor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#listPrograms(java.lang.String, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public final FileObject[] listPrograms(String name, IProgressMonitor monitor)
    {
        // Names shorter than five characters return nothing; otherwise it runs an exact-name
        // search over all ten program packages.
        if (name.length() < 5)
        {
            return EMPTY_FILEOBJECTS;
        }
        return listJavaSources(AbstractMovexSystem.PROGRAM_PACKAGES_PATHS, name, monitor);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#parseComponentFromPath(IPath)
     */
    @Override
    public final String parseComponentFromPath(IPath sourcePath)
    {
        // Scans segments from the left and returns at the first rule that fits. Under env, the
        // component is three segments later: for root/env/T/Fix/C/HFix/src, env sits at index 1
        // and C at index 4. For referenced paths, the segment before the version is used:
        // root/C/<version>/base/src gives C. An env segment too close to the end, or the version
        // as the first segment, is passed over. No match gives null.
        String[] pathSegments = sourcePath.segments();
        int relativeComponentFolderIndex = 3;
        for (int i = 0; i < pathSegments.length; i++)
        {
            String segment = pathSegments[i];
            if ((segment.equals(AbstractMovexSystem.FOLDER_ENV)) && (i + relativeComponentFolderIndex < pathSegments.length))
            {
                return pathSegments[i + relativeComponentFolderIndex];
            }

            // Below is used for all referenced paths
            if ((segment.equals(getVersion())) && (i - 1 >= 0))
            {
                return pathSegments[i - 1];
            }
        }
        if (AbstractMovexSystem.LOGGER.isDebugEnabled())
        {
            AbstractMovexSystem.LOGGER.debug("Failed to parse component name from path " + sourcePath); //$NON-NLS-1$
        }
        return null;
    }

    /**
     * Checks each source path's segment after "env" against the disk and keeps the first one that
     * exists as <root>/env/<name>. If none exists, m_environment keeps the last candidate tried,
     * or its earlier value, and the exception lists every source path.
     */
    protected final void setEnvironmentName() throws MAKException
    {
        IPath[] sourcePaths = getSourcePath().toPathArray();
        for (int i = 0; i < sourcePaths.length; i++)
        {
            String[] pathSegments = sourcePaths[i].segments();
            for (int k = 0; k < pathSegments.length; k++)
            {
                String segment = pathSegments[k];
                if ((segment.equals(AbstractMovexSystem.FOLDER_ENV)) && (k + 1 < pathSegments.length))
                {
                    m_environment = pathSegments[k + 1];

                    // Let's not trust the first OK env parsed. Tree structure may have been changed.
                    if (getRootPath().append(AbstractMovexSystem.FOLDER_ENV).append(m_environment).toFile().exists())
                    {
                        return;
                    }
                }
            }
        }
        StringBuffer msg = new StringBuffer("Failed to parse environment name (=").append(m_environment).append(") for M3 system from source path\n");
        for (int i = 0; i < sourcePaths.length; i++)
        {
            msg.append(sourcePaths[i].toString()).append("\n");
        }
        throw new MAKException(msg.toString());
    }

    protected abstract FilePaths parseSourcePathsFromClassPaths(IPath[] classPaths);

    /**
     * Lists the parent folder for names equal to the last segment ignoring case, and returns the
     * on-disk spelling only when exactly one matches. When the file does not exist, or several
     * names differ only in case, the name is returned as given.
     */
    protected final String getFileNameWithPreservedCase(IPath path)
    {
        final String fileName = path.lastSegment();
        if (path.toFile().exists())
        {
            File parent = path.toFile().getParentFile();
            String[] list = parent.list(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String file)
                {
                    return file.equalsIgnoreCase(fileName);
                }
            });
            if (list.length == 1)
            {
                return list[0];
            }
        }
        return fileName;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#listComponents()
     */
    @Override
    public final String[] listComponents()
    {
        // Returns a new array each time, so callers cannot change the internal list through it.
        return m_components.toArray(new String[m_components.size()]);
    }

    private void addComponent(String name)
    {
        // Linear lookup; it keeps first-seen order, which compareComponents relies on.
        if (!m_components.contains(name))
        {
            m_components.add(name);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#compareComponents(java.lang.String)
     */
    @Override
    public final boolean compareComponents(String classpath)
    {
        // Derives components from the given classpath the same way parsePaths does and compares
        // them in order. For example, [MVX, C] against [C, MVX] is false even though the sets are
        // equal.
        FilePaths cp = new FilePaths(getRootPath(), classpath);
        FilePaths sp = parseSourcePathsFromClassPaths(cp.toPathArray());
        List<String> components = new ArrayList<String>();
        IPath[] sources = sp.toPathArray();
        for (int i = 0; i < sources.length; i++)
        {
            String componentName = parseComponentFromPath(sources[i]);
            if ((componentName != null) && (!components.contains(componentName)))
            {
                components.add(componentName);
            }
        }
        if (m_components.size() != components.size())
        {
            return false;
        }
        Iterator<String> i = m_components.iterator();
        Iterator<String> j = components.iterator();
        while (i.hasNext())
        {
            if (!i.next().equals(j.next()))
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public final void setUseLocalCache(boolean useLocalCache)
    {
        m_useLocalCache = useLocalCache;
    }

    private void initClasspath(String classPath)
    {
        String[] paths;

        // If any forward slash appears, every slash becomes a backslash before splitting on
        // File.pathSeparator. That separator is ';' on Windows and ':' elsewhere, so a classpath
        // written for one platform splits differently on the other.
        if (classPath.indexOf('/') >= 0)
        {
            String tmp = classPath.replaceAll("/", "\\\\");
            paths = tmp.split(File.pathSeparator);
        }
        else
        {
            paths = classPath.split(File.pathSeparator);
        }
        // Use Set to get rid of duplicate classpath entries
        Set<M3ClassPathEntry> cpEntries = new LinkedHashSet<M3ClassPathEntry>();
        for (String path : paths)
        {
            if (path.trim().length() > 0)
            {
                M3ClassPathEntry entry = createClasspathEntry(path);
                if (cpEntries.contains(entry))
                {
                    LOGGER.info("Duplicate classpath entries: " + entry);
                }
                else
                {
                    cpEntries.add(entry);
                }
            }
        }
        m_classpath = cpEntries.toArray(new M3ClassPathEntry[cpEntries.size()]);
        // The array and the Classpath object are built from the same entries, so getClasspath and
        // getClasspathObject always agree after init.
        m_classpathObject = new M3ConfigurationClasspath(m_classpath);
    }

    @Override
    public final Classpath getClasspathObject()
    {
        return m_classpathObject;
    }

    @Override
    public final M3ClassPathEntry[] getClasspath()
    {
        return m_classpath;
    }

    protected final LocalCache getLocalCache()
    {
        // Created lazily. Normally the first cachable classpath entry met in createM3Path triggers
        // it.
        if (m_localCache == null)
        {
            m_localCache = new LocalCache();
        }
        return m_localCache;
    }

    private M3Path createM3Path(String path)
    {
        // Cachable paths are registered in the local cache
        if (canBeCached(path))
        {
            CachableM3File file = new CachableM3File(this, path);
            getLocalCache().add(file);
            return file;
        }
        return new M3ClasspathFile(this, path);
    }

    /**
     * Javadoc and source attachments go through createM3Path too, so they are also registered in
     * the local cache when their own paths qualify.
     */
    private M3ClassPathEntry createClasspathEntry(String path)
    {
        M3Path m3Path = createM3Path(path);
        M3ClassPathEntry entry = new M3ClassPathEntry(m3Path);
        String javaDocPath = getJavaDocPath(path);
        if (javaDocPath != null)
        {
            entry.setJavaDoc(createM3Path(javaDocPath));
        }
        String srcPath = getSrcPath(path);
        if (srcPath != null)
        {
            entry.setSourceAttachment(createM3Path(srcPath));
        }
        return entry;
    }

    /**
     * Returns the path to the JavaDoc for the given path
     * 
     * @param path
     * @return
     */
    protected abstract String getJavaDocPath(String path);

    /**
     * Returns the path to the source for the given path
     * 
     * @param path
     * @return
     */
    protected abstract String getSrcPath(String path);

    /**
     * A path qualifies if any one of the four checks matches; the order only decides which check
     * succeeds first.
     */
    private boolean canBeCached(String path)
    {
        if (isArchiveFile(path))
        {
            return true;
        }
        if (isVFix(path))
        {
            return true;
        }
        if (isBaseOrSP(path))
        {
            return true;
        }
        if (isFnd(path))
        {
            return true;
        }
        return false;
    }

    private boolean isFnd(String path)
    {
        // Matches an optional leading backslash, then FND\ and anything after it. For example,
        // \FND\lib\x.jar and FND\x both match.
        Pattern p = Pattern.compile("[\\\\]{0,1}FND\\\\.*");
        Matcher m = p.matcher(path);
        return m.matches();
    }

    private boolean isBaseOrSP(String path)
    {
        // Needs a leading backslash, one alphanumeric folder, the version, then base or a folder
        // starting with SP. For example, \C\<version>\base\bindbg and \C\<version>\SP3\src match.
        // The version is placed into the regular expression as it is.
        Pattern p = Pattern.compile("\\\\[a-zA-Z0-9]+\\\\" + getVersion() + "\\\\(base|SP.*)\\\\.*");
        Matcher m = p.matcher(path);
        return m.matches();
    }

    private boolean isVFix(String path)
    {
        // Matches ...env\<word>\Fix\M plus two letters or digits\VFix\... For example,
        // X:\r\env\T\Fix\MAB\VFix\bindbg matches, but a component folder not starting with M does
        // not.
        Pattern p = Pattern.compile(".*env\\\\[\\w]+\\\\Fix\\\\M[a-zA-Z0-9]{2}\\\\VFix\\\\.*");
        Matcher m = p.matcher(path);
        return m.matches();
    }

    private boolean isArchiveFile(String path)
    {
        // Case-sensitive suffix test, so .JAR or .ZIP do not count.
        if (path.endsWith(".jar") || path.endsWith(".zip"))
        {
            return true;
        }
        return false;
    }

    /**
     * Updates the local cache directly through the internal cache field.
     */
    @Override
    public final void updateLocalCache()
    {
        // Uses the field directly, so the cache must already exist. It is created only when at
        // least one cachable classpath entry was registered during init.
        m_localCache.update();
    }

    @Override
    public final boolean isUseLocalCache()
    {
        return m_useLocalCache;
    }

    protected final void parsePaths(IPath roothPath, String classPath)
    {
        // Classpath entries come from the raw string, with slashes rewritten, while m_classPaths
        // is resolved against the root by FilePaths. Source paths and components both derive from
        // the latter, and every parsed component is appended to m_components.
        initClasspath(classPath);
        m_classPaths = new FilePaths(roothPath, classPath);
        m_sourcePaths = parseSourcePathsFromClassPaths(m_classPaths.toPathArray());
        IPath[] sources = m_sourcePaths.toPathArray();
        for (int i = 0; i < sources.length; i++)
        {
            String componentName = parseComponentFromPath(sources[i]);
            if (componentName != null)
            {
                addComponent(componentName);
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#compareClassPath(java.lang.String)
     */
    @Override
    public final boolean compareClassPath(String path)
    {
        // Equality as defined by FilePaths, after resolving the new classpath against the same
        // root.
        return m_classPaths.equals(new FilePaths(getRootPath(), path));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#compareViewPath(java.lang.String)
     */
    @Override
    public final boolean compareViewPath(String path)
    {
        // View paths are comma-separated and not resolved against the root, matching how init
        // builds m_viewPaths.
        return m_viewPaths.equals(new FilePaths(path, ","));
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getSourcePath()
     */
    @Override
    public final FilePaths getSourcePath()
    {
        return m_sourcePaths;
    }

    public final FilePaths getClassPath()
    {
        return m_classPaths;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getMAKHomePath()
     */
    @Override
    public final IPath getMAKHomePath()
    {
        // Computed on the first call and kept afterwards. A mak_home.path redirection is used only
        // when that folder exists; otherwise the result is <root>/tools/mak.
        if (m_makHomePath == null)
        {
            IPath redirectedPath = getMAKHomeRedirection();
            if (redirectedPath != null)
            {
                m_makHomePath = redirectedPath;
            }
            else
            {
                m_makHomePath = getRootPath().append(FOLDER_TOOLS).append(FOLDER_MAK);
            }
        }
        return m_makHomePath;
    }

    private IPath getMAKHomeRedirection()
    {
        // The redirection is read from mak_home.properties in the default MAK home folder, never
        // from the redirected one.
        String redirection = getMAKHomeProperty("mak_home.path");
        if (redirection != null)
        {
            IPath path = new Path(redirection);
            if (path.toFile().exists())
            {
                return path;
            }
        }
        return null;
    }

    private String getMAKHomeProperty(String key)
    {
        Properties properties = getMAKHomeProperties();
        if (properties != null)
        {
            return properties.getProperty(key);
        }
        return null;
    }

    private Properties getMAKHomeProperties()
    {
        // Loaded once. A missing property file gives an empty Properties object, so later lookups
        // return null instead of reading the disk again.
        if (m_makHomeProperties == null)
        {
            IPath makHomePath = getRootPath().append(FOLDER_TOOLS).append(FOLDER_MAK);
            File propertyFile = makHomePath.append("mak_home.properties").toFile();
            if (propertyFile.exists())
            {
                m_makHomeProperties = load(propertyFile);
            }
            else
            {
                m_makHomeProperties = new Properties();
            }
        }
        return m_makHomeProperties;
    }

    /**
     * Errors are logged, not thrown; the caller gets whatever was loaded before the failure, which
     * may be nothing.
     */
    private Properties load(File propertyFile)
    {
        Properties properties = new Properties();
        InputStream is = null;
        try
        {
            is = new FileInputStream(propertyFile);
            properties.load(is);
        }
        catch (FileNotFoundException e)
        {
            LOGGER.error("Failed to load properties", e);
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to load properties", e);
        }
        finally
        {
            IOUtils.closeQuietly(is);
        }
        return properties;
    }

    @Override
    public final IPath getMAKHomeCachePath()
    {
        return getMAKHomePath().append("cache");
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getMAKLanguagesPath()
     */
    @Override
    public final IPath getMAKLanguagesPath()
    {
        // Uses the parsed environment name, giving <MAK home>/<environment>/Languages.
        return getMAKLanguagesPath(getEnvironmentName());
    }

    @Override
    public final IPath getMAKLanguagesPath(String env)
    {
        return getMAKHomePath().append(env).append(AbstractMovexSystem.FOLDER_LANG);
    }

    public final FilePaths getViewPath()
    {
        return m_viewPaths;
    }

    @Override
    public final IPath getMakHomeBackupPath()
    {
        // Every backup location built in this class hangs off this folder, mirroring the real
        // file's path relative to the environment or root.
        return getToolsEnvironmentPath().append(AbstractMovexSystem.FOLDER_BACKUPS);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getActionLogEntryPathFromRealDBInterfacePath(org.eclipse.core.runtime.IPath)
     */
    @Override
    public final IPath getActionLogEntryPathFromRealDBInterfacePath(IPath path)
    {
        // Same stripping as getActionLogEntryPathFromRealJavaPath: the environment path's segment
        // count and the device are removed.
        return path.removeFirstSegments(getEnvironmentPath().segmentCount()).setDevice(null).makeRelative();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core. movex.MovexSystem#getViewDefDeployFolderName(java.lang.String, java.lang.String)
     */
    @Override
    public final String getViewDefDeployFolderName(String componentName, String sandboxUser)
    {
        // Deploy view definitions always use the HFix fix folder; the subclass builds the folder
        // name.
        return getViewDefFixFolderName(componentName, sandboxUser, "HFix"); //$NON-NLS-1$
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getViewDefFixFolderName(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public abstract String getViewDefFixFolderName(String componentName, String sandboxUser, String fixFolder);

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getSandbox(java.lang.String)
     */
    @Override
    public final Sandbox getSandbox(String user)
    {
        // Each call builds a new sandbox that scans the disk in its constructor, so the result
        // reflects the disk at call time.
        return new SandboxImpl(this, user);
    }

    /**
     * Inner, not static, so it can call the enclosing system's getDeployJavaPath. It is the root
     * of a tree: components found under the environment's Fix folder, each holding entities
     * grouped from deployed files.
     */
    private class SandboxImpl implements Sandbox
    {

        private final MovexSystem m_system;

        private final String m_user;

        /**
         * Snapshot taken at construction; hasChildren and delete use it, while listChildren scans
         * again.
         */
        private final SandboxComponent[] m_sandboxComponents;

        /**
         * Constructs a new SandboxImpl
         * 
         * @param system
         * @param user
         */
        public SandboxImpl(MovexSystem system, String user)
        {
            m_system = system;
            m_user = user;
            m_sandboxComponents = findComponentsForEnvironment();
        }

        /**
         * Takes every directory directly under <root>/env/<environment>/Fix as a candidate
         * component and keeps only those where at least one entity was found. A missing Fix folder
         * gives no components.
         */
        private SandboxComponent[] findComponentsForEnvironment()
        {
            EnvironmentProperties envProp = m_system.getEnvironmentProperties();
            IPath rootPath = envProp.getServerRootPath();
            IPath pathToSandbox = rootPath.append(AbstractMovexSystem.FOLDER_ENV).append(m_system.getEnvironmentName()).append("Fix");
            File[] dirsInSandbox = pathToSandbox.toFile().listFiles();
            List<String> componentDirs = new ArrayList<String>();
            for (int d = 0; (dirsInSandbox != null) && (d < dirsInSandbox.length); d++)
            {
                File dirFile = dirsInSandbox[d];
                if (dirFile.isDirectory())
                {
                    componentDirs.add(dirFile.getName());
                }
            }
            String[] components = componentDirs.toArray(new String[componentDirs.size()]);
            List<SandboxComponent> found = new ArrayList<SandboxComponent>();
            for (int i = 0; i < components.length; i++)
            {
                SandboxComponent component = getComponent(components[i]);
                if (component.hasChildren())
                {
                    found.add(component);
                }
            }
            return found.toArray(new SandboxComponent[found.size()]);

        }

        private SandboxComponent getComponent(String name)
        {
            // Each component gets a fresh name-to-entity map, so files are grouped only within one
            // component.
            SandboxComponent cmp = new SandboxComponent(this, name);
            Map<String, SandboxEntity> entities = new HashMap<String, SandboxEntity>();
            addEntities(cmp, entities);
            return cmp;
        }

        private void addEntities(SandboxComponent component, Map<String, SandboxEntity> entities)
        {
            // All four categories share one map, so a name found in more than one category, or as
            // both .class and .java, joins a single entity.
            addPrograms(component, entities);
            addDataStructures(component, entities);
            addOutInterfaces(component, entities);
            addViewDefinitions(component, entities);
        }

        private void addViewDefinitions(SandboxComponent component, Map<String, SandboxEntity> entities)
        {
            MovexUISite site = null;
            try
            {
                // With no master site, view definitions are skipped but Java entities added
                // earlier stay.
                site = m_system.getMovexUISites().getMasterSite();
                if (site == null)
                {
                    return;
                }

                // Asks the site for the deploy path of a placeholder file name and removes the
                // last two segments to reach the folder whose subfolders hold the files. The same
                // is done for .mvx and .xml.
                IPath mvxPath = site.getViewDefDeployPath("xxx.mvx", m_system, component.getName(), m_user).removeLastSegments(2);
                if ((mvxPath != null) && (!mvxPath.isEmpty()))
                {
                    addViewDefsFromFiles(component, entities, mvxPath, ".mvx");
                }
                IPath xmlPath = site.getViewDefDeployPath("xxx.xml", m_system, component.getName(), m_user).removeLastSegments(2);
                if ((xmlPath != null) && (!xmlPath.isEmpty()))
                {
                    addViewDefsFromFiles(component, entities, xmlPath, ".xml");
                }
                // Also collects view definition class and source files from mvx/dsp/obj in the
                // user's deploy folders.
                addJavaEntity(component, new IPath[]
                    {AbstractMovexSystem.VIEWDEF_PACKAGES_PATHS }, entities);
            }
            catch (MAKException e)
            {
                // A site lookup failure is logged; the component keeps the entities added so far.
                AbstractMovexSystem.LOGGER.error("Failed to add ViewDefs to component " + component, e);
            }
        }

        private void addViewDefsFromFiles(SandboxComponent component, Map<String, SandboxEntity> viewDefs, IPath path, final String ext)
        {
            // Looks one level down only: files are read from each direct subfolder and never from
            // the folder itself.
            File[] folders = path.toFile().listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    return file.isDirectory();
                }
            });
            for (int i = 0; (folders != null) && (i < folders.length); i++)
            {
                File[] files = listFiles(new Path(folders[i].getAbsolutePath()), ext);
                for (int j = 0; (files != null) && (j < files.length); j++)
                {
                    addViewDefFromFile(component, viewDefs, files[j]);
                }
            }
        }

        private void addViewDefFromFile(SandboxComponent component, Map<String, SandboxEntity> viewDefs, File file)
        {
            IPath path = new Path(file.getAbsolutePath());
            // The entity name is the file name without its extension, so ABCDSP.mvx and ABCDSP.xml
            // in any subfolder join one entity.
            String name = path.removeFileExtension().lastSegment();
            SandboxEntity entity = viewDefs.get(name);
            if (entity == null)
            {
                entity = new SandboxEntity(component, name);
                viewDefs.put(name, entity);
                component.add(entity);
            }
            entity.add(new SandboxFile(entity, file));
        }

        private void addOutInterfaces(SandboxComponent component, Map<String, SandboxEntity> entities)
        {
            addJavaEntity(component, AbstractMovexSystem.OUT_PACKAGES_PATHS, entities);
        }

        private void addDataStructures(SandboxComponent component, Map<String, SandboxEntity> entities)
        {
            addJavaEntity(component, AbstractMovexSystem.DS_PACKAGES_PATHS, entities);
        }

        private void addPrograms(SandboxComponent component, Map<String, SandboxEntity> entities)
        {
            addJavaEntity(component, AbstractMovexSystem.PROGRAM_PACKAGES_PATHS, entities);
        }

        private void addJavaEntity(SandboxComponent component, IPath[] packages, Map<String, SandboxEntity> entities)
        {
            // Looks only in the user's bindbg folder for classes and the user's src folder for
            // sources under the component's deploy path.
            IPath path = getDeployJavaPath(component.getName());
            addJavaEntitiesFromFiles(component, entities, path.append(m_user).append("bindbg"), packages, ".class");
            addJavaEntitiesFromFiles(component, entities, path.append(m_user).append("src"), packages, ".java");
        }

        private void addJavaEntitiesFromFiles(SandboxComponent component, Map<String, SandboxEntity> entities, IPath path, IPath[] packages, String ext)
        {
            for (int i = 0; i < packages.length; i++)
            {
                // A missing package folder yields null from listFiles, and the loop allows for
                // that.
                File[] files = listFiles(path.append(packages[i]), ext);
                for (int j = 0; (files != null) && (j < files.length); j++)
                {
                    addJavaEntityFromFile(component, entities, packages[i], files[j]);
                }
            }
        }

        private void addJavaEntityFromFile(SandboxComponent component, Map<String, SandboxEntity> entities, IPath pkg, File file)
        {
            // getName yields the same name for a class file and its source, so both become files
            // of one entity.
            String name = getName(pkg.append(file.getName()));
            SandboxEntity entity = entities.get(name);
            if (entity == null)
            {
                entity = new SandboxEntity(component, name);
                entities.put(name, entity);
                component.add(entity);
            }
            entity.add(new SandboxFile(entity, file));
        }

        private String getName(IPath path)
        {
            // View definition classes are named by the part before "DSP."; for example,
            // ABCDSP.class becomes ABC. A view definition file without "DSP." makes substring
            // throw.
            if (isViewDef(path))
            {
                return path.lastSegment().substring(0, path.lastSegment().indexOf("DSP."));
            }
            // Other files use the dotted package path without extension; for example,
            // mvx/app/pgm/P.java becomes mvx.app.pgm.P.
            return path.makeRelative().removeFileExtension().toString().replaceAll("/", ".");
        }

        private boolean isViewDef(IPath path)
        {
            // True only when the file's parent is exactly mvx/dsp/obj; subpackages of it do not
            // count.
            if ((path == null) || (!path.removeLastSegments(1).equals(AbstractMovexSystem.VIEWDEF_PACKAGES_PATHS)))
            {
                return false;
            }
            return true;
        }

        private File[] listFiles(IPath path, final String ext)
        {
            // Returns only plain files ending in the extension. A path that is not a directory
            // gives null, which callers handle.
            return path.toFile().listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    if ((!file.isDirectory()) && (file.getName().endsWith(ext)))
                    {
                        return true;
                    }
                    return false;
                }
            });
        }

        @Override
        public SandboxContainer getParent()
        {
            // The sandbox is the root of its tree, so it has no parent.
            return null;
        }

        @Override
        public SandboxNode[] listChildren()
        {
            // Scans the disk again on each call instead of returning the constructor's snapshot.
            return findComponentsForEnvironment();
        }

        @Override
        public String getName()
        {
            // The sandbox is named after the user it was built for.
            return m_user;
        }

        @Override
        public boolean hasChildren()
        {
            // Based on the construction-time snapshot; components created on disk later are not
            // seen here.
            if (m_sandboxComponents.length > 0)
            {
                return true;
            }
            return false;
        }

        @Override
        public void delete(ConsoleWriter console)
        {
            // Deletes only the components found at construction time; each component handles its
            // own deletion and console output.
            for (int i = 0; i < m_sandboxComponents.length; i++)
            {
                m_sandboxComponents[i].delete(console);
            }
        }
    }

    @Override
    public final M3Runtime getRuntime() throws MAKException
    {
        // Needs a provider set earlier through setMAKCredentialsProvider; without one it throws,
        // naming this system by its version.
        if (m_credentialsProvider != null)
        {
            return getRuntime(m_credentialsProvider);
        }
        throw new MAKException("No credentials provider was set for " + this);
    }

    @Override
    public final M3Runtime getRuntime(MAKCredentialsProvider credentialsProvider) throws MAKException
    {
        // The runtime is created once per system. Later calls return the cached runtime and ignore
        // the provider argument, even if it differs from the one used first.
        if (m_runtime == null)
        {
            m_runtime = initRuntime(credentialsProvider);
        }
        return m_runtime;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#isInitialized()
     */
    @Override
    public final boolean isInitialized()
    {
        return m_isInitialized;
    }

    @Override
    public final String toString()
    {
        // Messages that concatenate this system, such as the missing-provider error, show only the
        // version.
        return getVersion();
    }

    protected abstract M3Runtime initRuntime(MAKCredentialsProvider credentialsProvider) throws MAKException;

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#listConnectedActionIDs(java .lang.String,
     * com.galtarel.mak.core.movex.objects.FileObject)
     */
    @Override
    public final String[] listConnectedActionIDs(final String type, final FileObject fileObject)
    {
        // Marker files are named <type>.<component>.<qualified name with / turned into .>.<action
        // ID>. For example, type Program, component C and name mvx/app/pgm/P give the prefix
        // "Program.C.mvx.app.pgm.P.", and the file "Program.C.mvx.app.pgm.P.123" yields the ID
        // 123. The trailing dot keeps P from matching P2.
        IPath connectionStorage = getActionLogConnectionStorage();

        String fileIdTemp = type + "." + fileObject.getComponent() + "." + fileObject.getQualifiedName() + ".";
        final String fileId = fileIdTemp.replaceAll("/", ".");
        String[] files = connectionStorage.toFile().list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return name.startsWith(fileId);
            }
        });
        // A missing storage folder makes list return null, which is reported as no connections.
        if (files == null)
        {
            return new String[0];
        }
        String[] ids = new String[files.length];
        for (int i = 0; i < files.length; i++)
        {
            ids[i] = files[i].substring(fileId.length());
        }
        return ids;
    }

    private IPath getActionLogConnectionStorage()
    {
        // Connection markers live in a subfolder named logged under the actions folder, which
        // getActionLogPath creates on demand.
        return getActionLogPath().append("logged");
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.galtarel.mak.core.movex.MovexSystem#connect(java.lang.String, java.lang.String,
     * com.galtarel.mak.core.movex.objects.FileObject)
     */
    @Override
    public final void connect(String actionNumber, String type, FileObject fileObject)
    {
        String fileId = getFileId(type, fileObject);
        try
        {
            IPath connectionStorage = getActionLogConnectionStorage();
            connectionStorage.toFile().mkdirs();
            File connectionFile = connectionStorage.append(fileId).addFileExtension(actionNumber).toFile();
            connectionFile.createNewFile();
        }
        catch (IOException e)
        {
            LOGGER.error("Failed to create a file to remember connection between A/N=" + actionNumber + " and " + fileId, e); //$NON-NLS-1$
        }
    }

    /**
     * Checks to see if the provided file has a connection to a specific action number
     * 
     * @param actionNumber
     *        a specific action number
     * @return <code>true</code> if connected; <code>false</code> otherwise
     */
    @Override
    public final boolean isConnected(String actionNumber, String type, FileObject fileObject)
    {
        String fileId = getFileId(type, fileObject);
        IPath connectionStorage = getActionLogConnectionStorage();
        // The exact marker file is checked first.
        File connectionFile = connectionStorage.append(fileId).addFileExtension(actionNumber).toFile();
        if (connectionFile.exists())
        {
            return true;
        }
        final String fileName = fileId;
        final String extension = actionNumber;
        // Fallback: any marker whose name starts with the file ID and ends with the action number
        // counts, including names with extra text between the two. A missing storage folder gives
        // null and so false.
        File[] files = connectionStorage.toFile().listFiles(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                if (name.startsWith(fileName) && name.endsWith(extension))
                {
                    return true;
                }
                return false;
            }
        });
        if ((files != null) && (files.length > 0))
        {
            return true;
        }
        return false;
    }

    private String getFileId(String type, FileObject fileObject)
    {
        // Same ID format as listConnectedActionIDs uses, without the trailing dot; connect,
        // isConnected and the dependency lookups all depend on this one format.
        return type + "." + fileObject.getComponent() + "." + fileObject.getQualifiedName().replaceAll("/", ".");
    }

    private String[] findConnectedEntities(final Set<String> connected, final String actionID, final String component)
    {
        IPath connectionStorage = getActionLogConnectionStorage();
        // The filter is used only for its side effect of filling the set; list's own result is
        // ignored. A name ending in the action ID has ".<action ID>" removed to give the entity
        // ID. With a component given, the second dot-separated token must equal it; for example,
        // Program.C.mvx.app.pgm.P.123 has the token C.
        connectionStorage.toFile().list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                if (name.endsWith(actionID))
                {
                    if (component != null)
                    {
                        String[] tokens = name.split("\\.");
                        // Check if this matches the component
                        if (component.equals(tokens[1]))
                        {
                            connected.add(name.substring(0, name.lastIndexOf(actionID) - 1));
                        }
                    }
                    else
                    {
                        connected.add(name.substring(0, name.lastIndexOf(actionID) - 1));
                    }
                }
                return true;
            }
        });
        return connected.toArray(new String[connected.size()]);
    }

    private String[] findConnectedEntities(ActionLog[] actions, String component)
    {
        // A set joins the entities of all actions without duplicates; its iteration order is
        // unspecified.
        Set<String> connected = new HashSet<String>();
        for (int i = 0; i < actions.length; i++)
        {
            findConnectedEntities(connected, actions[i].getId(), component);
        }
        return connected.toArray(new String[connected.size()]);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#listDependencies(com.galtarel.mak.core.actionlog.ActionLog[ ], java.lang.String, java.lang.String)
     */
    @Override
    public final ActionLogDependency[] listDependencies(ActionLog[] actions, String fixLevel, String component)
    {
        // Works in two steps: first the file entities connected to any given action, then, for
        // each entity, the other action logs connected to it.
        String[] connectedEntities = findConnectedEntities(actions, component);
        return listDependencies(connectedEntities, actions, fixLevel);
    }

    private ActionLogDependency[] listDependencies(String[] connectedEntities, ActionLog[] actions, String fixLevel)
    {
        List<ActionLogDependency> dependencies = new ArrayList<ActionLogDependency>();
        for (int i = 0; i < connectedEntities.length; i++)
        {
            findDependencies(dependencies, connectedEntities[i], actions, fixLevel);
        }
        return dependencies.toArray(new ActionLogDependency[dependencies.size()]);
    }

    private void findDependencies(List<ActionLogDependency> dependencies, final String connectedEntity, ActionLog[] actions, String fixLevel)
    {
        IPath connectionStorage = getActionLogConnectionStorage();
        // Lists every marker for the entity. The connected entities came from this same folder, so
        // it is expected to exist here.
        String[] connected = connectionStorage.toFile().list(new FilenameFilter()
        {
            @Override
            public boolean accept(File dir, String name)
            {
                return (name.startsWith(connectedEntity));
            }
        });

        ActionLogDependency dependency = new ActionLogDependency(connectedEntity);
        boolean isAdded = false;
        for (int i = 0; i < connected.length; i++)
        {
            // Skips the entity ID and its dot to get the action ID; for example, entity
            // Program.C.P and file Program.C.P.123 give 123.
            String action = connected[i].substring(connectedEntity.length() + 1);
            ActionLog log = ActionLogManager.getActionLog(this, action);
            // Unless LPD is enabled, only logs at the given fix level count; logs already in the set are skipped
            if ((log != null) && (LPD.isEnabled() || (fixLevel.equals(log.getFixFolderName()))) && !(isInSet(actions, action)))
            {
                dependency.add(log);
                // A dependency is added at most once, and only when at least one action log
                // qualifies, so entities with no outside logs produce no entry.
                if (!isAdded)
                {
                    // Only add if we've added at least one log
                    dependencies.add(dependency);
                    isAdded = true;
                }
            }
        }
    }

    private boolean isInSet(ActionLog[] actions, String action)
    {
        // Linear match on action log ID.
        for (int i = 0; i < actions.length; i++)
        {
            if (actions[i].getId().equals(action))
            {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void removeDependenciesLogs(final String actionID)
    {
        IPath connectionStorage = getActionLogConnectionStorage();
        // The filter deletes every marker whose name ends with the action ID and always returns
        // false, so listFiles returns an empty array. Results of delete are ignored.
        connectionStorage.toFile().listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                if (file.getName().endsWith(actionID))
                {
                    file.delete();
                }
                return false;
            }
        });
    }

    @Override
    public final void removeDependency(ActionLogEntity entity)
    {
        // Deletes the single marker named by the entity; a missing file or a failed delete is
        // silently ignored.
        getActionLogConnectionStorage().append(entity.getDependencyFileName()).toFile().delete();
    }

    @Override
    public final Cachable[] listCachables(IProgressMonitor monitor)
    {
        try
        {
            List<Cachable> cachable = new ArrayList<Cachable>();
            IPath[] classPath = getClassPath().toPathArray();

            // One unit of work per classpath entry. The monitor must not be null, and done runs in
            // the finally block.
            monitor.beginTask("", classPath.length);
            monitor.setTaskName("Looking up classpath entries to cache");

            for (int i = 0; i < classPath.length; i++)
            {
                monitor.subTask(classPath[i].toOSString());
                Cachable file = getCachable(classPath[i]);
                if (file != null)
                {
                    cachable.add(file);
                }
                // incrementing monitor
                monitor.worked(1);
            }
            return cachable.toArray(new Cachable[cachable.size()]);
        }
        finally
        {
            monitor.done();
        }
    }

    /**
     * Missing paths and paths whose string does not start with the root path's string are never
     * cached. The subclass is then asked, in order, for a base cache, a foundation cache and, only
     * when LPD is enabled, a VFix cache; the first non-null answer wins.
     */
    private Cachable getCachable(IPath path)
    {
        if (!path.toFile().exists())
        {
            return null;
        }

        // Only paths below the root path can be cached
        if (!(path.toString().startsWith(getRootPath().toString())))
        {
            return null;
        }

        Cachable cachable = null;
        cachable = getBase(path);
        if (cachable == null)
        {
            cachable = getFnd(path);
        }
        if (LPD.isEnabled())
        {
            if (cachable == null)
            {
                cachable = getVFixCache(path);
            }
        }
        return cachable;
    }

    protected abstract Cachable getBase(IPath path);

    protected abstract Cachable getFnd(IPath path);

    protected abstract Cachable getVFixCache(IPath path);

    @Override
    public final String getSourcePathAccess()
    {
        File[] paths = getSourcePath().toFileArray();
        // Each source path becomes one line of absolute path and access results, formatted by
        // parseAndAccess.
        return parseAndAccess(paths);
    }

    @Override
    public final String getClassPathAccess()
    {
        File[] paths = getClassPath().toFileArray();
        // Same report format as getSourcePathAccess, built from the classpath entries.
        return parseAndAccess(paths);
    }

    @Override
    public final String getUIPathsAccess()
    {
        List<File> paths = new ArrayList<File>();
        try
        {
            // Covers the master site's view definition source tree, every sibling folder whose
            // name starts with Env_ together with its tree, and then the language and field help
            // trees.
            File folder = getMovexUISites().getMasterSite().getViewDefSourcePath().toFile();
            paths.addAll(parseStructureAccess(folder));
            File[] envFiles = folder.getParentFile().listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File file)
                {
                    if (file.isDirectory() && file.getName().startsWith("Env_"))
                    {
                        return true;
                    }
                    return false;
                }
            });
            for (File envFile : envFiles)
            {
                paths.addAll(parseStructureAccess(envFile));
            }
            folder = getMovexUISites().getMasterSite().getLanguagePath().toFile();
            paths.addAll(parseStructureAccess(folder));
            folder = getMovexUISites().getMasterSite().getFieldHelpPath().toFile();
            paths.addAll(parseStructureAccess(folder));
            return parseAndAccess(paths.toArray(new File[paths.size()]));
        }
        catch (MAKException e)
        {
            // Any site lookup failure is logged and the report is empty instead of partial.
            LOGGER.error(e);
        }
        return ""; //$NON-NLS-1$
    }

    /**
     * Depth-first list of a folder and every folder below it, each parent before its children;
     * plain files are never included. A non-directory argument has no children to list, so only
     * the argument itself is returned.
     */
    private List<File> parseStructureAccess(File fileOrFolder)
    {
        List<File> files = new ArrayList<File>();
        files.add(fileOrFolder);
        File[] children = fileOrFolder.listFiles(new FileFilter()
        {
            @Override
            public boolean accept(File file)
            {
                return file.isDirectory();
            }
        });
        if (children != null)
        {
            for (File file : children)
            {
                files.addAll(parseStructureAccess(file));
            }
            return files;
        }
        return files;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getDatabaseDataFolderAccess()
     */
    @Override
    public final String getDatabaseDataFolderAccess()
    {
        // parse M3BE directory structure from the environment to the lowest
        // folder.
        Collection[] directoryTree = getDirectoryTree();
        // Builds the candidate names per level and walks them from the root, checking each
        // combination on disk. The paths reported are those that exist.
        Collection<File> folders = traverseDatabaseFolder(directoryTree, getRootPath(), 0);
        return parseAndAccess(folders.toArray(new File[0]));
    }

    /*
     * Recursively traverses the database data folder and lists the folders that exist.
     */
    private Collection<File> traverseDatabaseFolder(Collection<String>[] vector, IPath base, int level)
    {
        // Always stop at a certain level!
        if (level >= 4)
        {
            // Level 4 is past the fix folder level, so null tells the caller that there is nothing
            // below.
            return null;
        }
        // this object will contain all valid folders.
        Collection<File> listing = new Vector<File>();

        // Each level has its own list of candidate names. Every candidate is tried under every
        // base path, even when the base folder itself does not exist.
        Collection<String> folders = vector[level];
        // Starting from the base path walk the list of folders and check for
        // existance. Child folders are checked until the maxLevel is reached.
        Iterator<String> iter = folders.iterator();
        while (iter.hasNext())
        {
            String folder = iter.next();
            IPath path = base.append(folder);
            if (path.toFile().exists())
            {
                listing.add(path.toFile());
            }
            // For example, with components MVX and C, the candidates are _db_data, 2 component
            // folders, 2 version folders and 2 times 3 fix folders, so up to 11 existing folders
            // are returned.
            Collection<File> recurse = traverseDatabaseFolder(vector, path, level + 1);
            if (recurse != null)
            {
                listing.addAll(traverseDatabaseFolder(vector, path, level + 1));
            }
        }
        return listing;
    }

    /*
     * Return a logical tree of the M3BE database data folder folder structure.
     */
    private Collection<String>[] getDirectoryTree()
    {
        // Make a new structure of database data folders to process using an
        // array of 4 Vectors. The Vectors will have all possible variants
        // of directory names. These will be checked for existence.
        Collection[] tree =
            {new Vector<String>(), new Vector<String>(), new Vector<String>(), new Vector<String>() };

        // Level 1 : _db_data - 1 alternative
        tree[0].add(getDatabaseDataFolder().toOSString());
        // Level 2 : components - n alternatives
        // Level 3 : m3be_version - 1 alternative
        tree[2].add(getVersion());
        // Level 4 : fix folder - n alternatives
        tree[3].add(MovexCst.getFixFolder(0));
        // Fix folders are tried in the order 0, 2, 1, which is also their order in the report.
        tree[3].add(MovexCst.getFixFolder(2));
        tree[3].add(MovexCst.getFixFolder(1));

        // Add components
        String[] components = listComponents();
        // Level 2 candidates come from the parsed components, so before init no component, version
        // or fix folders are reported.
        for (int i = 0; i < components.length; i++)
        {
            tree[1].add(components[i]);
        }
        return tree;
    }

    /**
     * Each path becomes one line: the absolute path, then the AccessCheckerUtil read and write
     * results in parentheses, ending with a newline.
     */
    private String parseAndAccess(File[] paths)
    {
        StringBuffer sbList = new StringBuffer();
        for (int i = 0; i < paths.length; i++)
        {
            StringBuffer sbLine = new StringBuffer();
            sbLine.append(paths[i].getAbsolutePath());
            sbLine.append(" (");
            sbLine.append(AccessCheckerUtil.canRead(paths[i]));
            sbLine.append(" ");
            sbLine.append(AccessCheckerUtil.canWrite(paths[i]));
            sbLine.append(")\n");
            sbList.append(sbLine);
        }
        return sbList.toString();
    }

    protected abstract int supportedOperations();

    /**
     * Resolved on first use from the MVX base bindbg folder under the root, so it needs init's
     * root path before the first call.
     */
    @Override
    public final JavaCompliance getJavaCompliance()
    {
        // Only lookup the compliance level when it is used instead of up front
        if (m_compliance == null)
        {
            synchronized (this)
            {
                m_compliance = getJavaCompliance(getRootPath().append("MVX").append(getVersion()).append("base").append("bindbg"));
            }

        }
        return m_compliance;
    }

    protected abstract String getDefaultJavaCompliance();

    /**
     * Reads the compliance level from the base program class mvx/app/pgm/MMS001.class under the
     * given bin folder. If that fails, it uses the subclass default string, and if that also
     * fails, the no-argument JavaCompliance, logging a warning at each fallback.
     */
    protected final JavaCompliance getJavaCompliance(IPath baseBinPath)
    {
        try
        {
            return new JavaCompliance(baseBinPath.append("mvx").append("app").append("pgm").append("MMS001.class").toFile());
        }
        catch (MAKException e)
        {
            LOGGER.warn("Will attempt to use default java compliance level: " + getDefaultJavaCompliance(), e);
            try
            {
                return new JavaCompliance(getDefaultJavaCompliance());
            }
            catch (MAKException e1)
            {
                JavaCompliance jc = new JavaCompliance();
                LOGGER.warn("Problems using the desired compliance level: " + getDefaultJavaCompliance() + ". Will use default java compliance level: "
                    + jc + ". Please make sure this is the right compliance level for this MAK project", e1);
                return jc;
            }
        }
    }

    @Override
    public final boolean isSupported(int operation)
    {
        // Every bit of the operation must be supported. For example, with a supported mask of
        // 0b0110, 0b0100 passes but 0b0101 does not, and an operation of 0 always passes.
        if ((operation & supportedOperations()) == operation)
        {
            return true;
        }
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getVersionLabel(java.lang.String)
     */
    @Override
    public final String getVersionLabel(String component)
    {
        // Case-sensitive: only exactly MVX gets the S suffix. Market and industry components get
        // M, and all others get C, each after the version.
        if (component.equals("MVX"))
        {
            return getVersion() + "S";
        }
        if (MAKUtil.isMarketComponent(component) || MAKUtil.isIndustryComponent(component))
        {
            return getVersion() + "M";
        }
        return getVersion() + "C";
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#getID()
     */
    @Override
    public final String getID()
    {
        return m_cfg.getId();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.galtarel.mak.core.movex.MovexSystem#listEntities(java.util.Map, org.eclipse.core.runtime.IProgressMonitor)
     */
    @Override
    public final Map<String, FileObject[]> listEntities(Map<String, String> filter, IProgressMonitor monitor)
    {
        // A category is listed only when its key maps to a non-null value. The name serves as both
        // the search name and the filter, so these are prefix searches. Unlike the single-category
        // methods, there is no minimum name length here.
        String name = filter.get("name");
        Map<String, FileObject[]> map = new HashMap<String, FileObject[]>();
        if (filter.get("DatabaseInterface") != null)
        {
            map.put("DatabaseInterface", listClassFiles(AbstractMovexSystem.DBI_PACKAGES_PATHS, name, monitor, name));
        }
        if (filter.get("Datastructure") != null)
        {
            map.put("Datastructure", listJavaSources(AbstractMovexSystem.DS_PACKAGES_PATHS, name, monitor, name));
        }
        if (filter.get("FieldHelp") != null)
        {
            map.put("FieldHelp", listFieldHelpFiles(name, monitor, name));
        }
        if (filter.get("Language") != null)
        {
            map.put("Language", listLanguagesFiles(name, monitor, name));
        }
        if (filter.get("Program") != null)
        {
            map.put("Program", listJavaSources(AbstractMovexSystem.PROGRAM_PACKAGES_PATHS, name, monitor, name));
        }
        if (filter.get("ViewDefinition") != null)
        {
            map.put("ViewDefinition", listViewDefinitions(name, monitor, name));
        }
        if (filter.get("OutInterface") != null)
        {
            String outName = name;
            // A six-character name becomes <name>OUT. Because listJavaSources uses the class name
            // as the prefix, the search runs on the OUT name; a non-empty name of any other length
            // is used as it is.
            if ((name != null) && (name.length() == 6))
            {
                outName = name + "OUT";
            }
            map.put("OutInterface", listJavaSources(AbstractMovexSystem.OUT_PACKAGES_PATHS, outName, monitor, name));
        }
        return map;
    }

    @Override
    public final void log(String message)
    {
        // Goes to the per-environment, per-user file logger, not to the class logger.
        getLogger().info(message);
    }

    private Logger getLogger()
    {
        // One logger per environment ID and user. LogManager.exists returns an existing logger, so
        // the appender is set up only once per ID in this JVM.
        String loggerID = m_env.getId() + "_" + MAKPreferences.getUser();
        Logger logger = LogManager.exists(loggerID);
        if (logger == null)
        {
            try
            {
                logger = createLogger(loggerID);
            }
            catch (MAKException e)
            {
                LOGGER.error("Error setting up logger, logging to WS logger instead", e);
                logger = AbstractMovexSystem.LOGGER;
            }
        }
        return logger;
    }

    /**
     * Writes to <MAK home>/<environment>/logs/<user>_<local IP>.log with a timestamped layout and
     * rolls over at 1 MB. Existing appenders are removed first, so the file appender is the
     * logger's only one.
     */
    private Logger createLogger(String loggerID) throws MAKException
    {
        try
        {
            PatternLayout layout = new PatternLayout();
            layout.setConversionPattern("%d{yyyy-MM-dd HH:mm:ss,SSS} %m%n");
            layout.activateOptions();
            String fileName = createLogFileName();
            String file = getMAKHomePath().append(m_environment).append("logs").append(fileName).toOSString();
            RollingFileAppender appender = new RollingFileAppender();
            appender.setLayout(layout);
            appender.setFile(file);
            appender.setMaxFileSize("1MB"); // TODO: Make user modifiable through preferences?
            appender.setName(m_env.getId());
            appender.activateOptions();
            Logger logger = Logger.getLogger(loggerID);
            logger.setLevel(Level.INFO);
            logger.removeAllAppenders();
            logger.addAppender(appender);
            logger.setAdditivity(false); // Make sure we don't end up in the log for Eclipse
            return logger;
        }
        catch (UnknownHostException e)
        {
            // A local address that cannot be resolved is the only failure turned into a
            // MAKException here; getLogger then falls back to the class logger.
            throw new MAKException("Failed to create server side logger", e);
        }
    }

    private String createLogFileName() throws UnknownHostException
    {
        // The local host's IP address is part of the file name, so users sharing one MAK home on
        // different machines write separate files.
        return MAKPreferences.getUser() + "_" + InetAddress.getLocalHost().getHostAddress() + ".log";
    }

    @Override
    public final void setMAKCredentialsProvider(MAKCredentialsProvider userCredentialsProvider)
    {
        m_credentialsProvider = userCredentialsProvider;
    }

    @Override
    public final boolean hasProgramMarketModifications(IPath packagePath)
    {
        // Look in the market subpackage of the program's package
        IPath classFilePath = packagePath.removeLastSegments(1).append(AbstractMovexSystem.PATH_MARKET).append(packagePath.lastSegment());
        return hasJavaMarketModifications(classFilePath);
    }

    @Override
    /**
     * Checks is a Java class is located in a MAK market environment or inside one of the MAK Markets component folders.
     * 
     * @param packagePath
     *        The class file with path relative to bindbg
     */
    public final boolean hasJavaMarketModifications(IPath packagePath)
    {
        // For example, mvx/app/pgm/market/P.java becomes bindbg/mvx/app/pgm/market/P.class, which
        // is then looked up as <market folder>/<version>/base/bindbg/... in each market folder.
        IPath classFilePath = new Path("bindbg").append(packagePath).removeFileExtension().addFileExtension(AbstractMovexSystem.EXTENSION_CLASS);
        IPath suffixPath = new Path(getVersion()).append("base").append(classFilePath);

        // Check among MAK Markets paths
        File[] markets = listMarketsPaths();

        for (File market : markets)
        {
            IPath fullPath = new Path(market.getAbsolutePath()).append(suffixPath);
            if (fullPath.toFile().exists())
            {
                return true;
            }
        }

        // Check for a Market modified class in the component fix folders
        return findMarketModInFixes(classFilePath);
    }

    /**
     * Scanned once and cached. Root folders whose names start with M, except MVX, count as markets
     * only if they contain a folder named after the version. Markets added later are not seen by
     * this object.
     */
    private File[] listMarketsPaths()
    {
        if (m_marketPaths == null)
        {
            m_marketPaths = getRootPath().toFile().listFiles(new FileFilter()
            {
                @Override
                public boolean accept(File folder)
                {
                    // Find M* folders containing the version
                    // Exclude MVX
                    if ("MVX".equals(folder.getName()))
                    {
                        return false;
                    }
                    if ((folder.getName().startsWith("M")) && (new File(folder, getVersion()).exists()))
                    {
                        return true;
                    }
                    return false;
                }
            });
        }
        return m_marketPaths;
    }

    /**
     * Checks <env>/Fix/<component>/<FIXTYPE>/<class path> for each market or industry component
     * folder. FIXTYPE is HFix when LPD is enabled and TFix otherwise, and it was fixed at class
     * load.
     */
    private boolean findMarketModInFixes(IPath classFilePath)
    {
        File[] componentFolders = getEnvironmentPath().append("Fix").toFile().listFiles();
        for (int c = 0; (componentFolders != null) && (c < componentFolders.length); c++)
        {
            File componentFolder = componentFolders[c];
            // Only market and industry components are checked
            if ((MAKUtil.isMarketComponent(componentFolder.getName()) || MAKUtil.isIndustryComponent(componentFolder.getName())))
            {
                if (toPath(componentFolder).append(FIXTYPE).append(classFilePath).toFile().exists())
                {
                    return true;
                }
            }
        }
        return false;
    }

    protected final IPath toPath(File file)
    {
        // Converts through the absolute path, so a relative File is resolved against the process
        // working directory.
        return new Path(file.getAbsolutePath());
    }
}
