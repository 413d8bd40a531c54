package com.galtarel.mak.core.movex;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntity;
import com.galtarel.mak.core.actionlog.ActionLogEntry;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.java.JavaCompliance;
import com.galtarel.mak.core.local.Cachable;
import com.galtarel.mak.core.m3.ActionLogDependency;
import com.galtarel.mak.core.m3.classpath.Classpath;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.sandbox.Sandbox;
import com.galtarel.mak.core.movex.sp.ServicePack;
import com.galtarel.mak.core.movex.tempfix.TempFix;
import com.galtarel.mak.core.movex.ui.MovexUISite;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.util.FilePaths;
import com.galtarel.mak.util.MAKException;

import java.util.Map;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Interface defining the operations needed to work with a Movex Environment.
 */
public interface MovexSystem
{
	    
    /**
     * @return full path to the root localserver folder
     */
    IPath getRootPath();  
    
    /**
     * Deletes settings and sets the real environment root path 
     * - does not delete the files in the old root path
     *  
     * @param environment environment information
     * @param configuration configuration information
     * @param uiSites information about the installed m/x ui
     *  
     * @throws MAKException if the initalization can't be completed
     * 
     */
    void init(EnvironmentProperties environment, ConfigurationProperties configuration, MovexUISiteList uiSites) throws MAKException;

    
    /**
     * Checks if the current classpath is the same as the 
     * mak profile - that is the actionlog classpath is the same 
     * as the mak profile
     * 
     * @param actionlogCP classpath from an actionlog
     * @return true if the classpath matches the local classpath
     */
    boolean compareClassPath(String actionlogCP);
    
    /**
     * Source paths in the returned FilePaths can be null
     * 
     * @return The list of source paths and realsourcepaths for the current classpath
     */
    FilePaths getSourcePath();
    
    /**
     * Checks if supplied viewpath is the same as mak 
     * profile viewpath. 
     * 
     * @param actionlogVP viewpath from an actionlog
     * @return boolean True if the viewpath 
     * matches the local viewpath
     */
    boolean compareViewPath(String actionlogVP);
    
    /**
     * 
     * Returns a list of all existing APMs.
     * 
     * @param componentName not null, but can be empty
     * @param monitor 
     * @return not null  
     */
    FileObject[] listPrograms(String componentName, IProgressMonitor monitor);
    
    /**
     * 
     * Returns a list of out interfaces.
     * 
     * @param componentName not null, but can be empty
     * @param monitor 
     * @return not null  
     */
    FileObject[] listOutInterfaces(String componentName, IProgressMonitor monitor);
    
    /**
     * Returns all existing database interfaces for a component.
     * 
     * @param componentName not null, but can be empty
     * @param monitor 
     * @return FileObject[] not null
     */
    FileObject[] listDBInterfaces(String componentName, IProgressMonitor monitor);
    
    /**
     * Returns all existing user defined or domain data structures for a component. 
     * 
     * @param componentName not null, but can be empty
     * @param monitor 
     * @return FileObject[] not null
     */
    FileObject[] listDataStructures(String componentName, IProgressMonitor monitor);
    
    /**
     * Returns all existing language files for a component.
     * 
     * @param componentName not null, but can be empty
     * @param monitor 
     * @return FileObject[] not null
     */
    FileObject[] listLanguagesFiles(String componentName, IProgressMonitor monitor);

    /**
     * Returns the language file for a component and a specific language.
     * 
     * @param componentName not null, but can be empty
     * @param language not null, but can be empty
     * @param monitor
     * @return FileObject[] not null
     */
    FileObject[] listLanguagesFiles(String componentName, IProgressMonitor monitor, String language);

    /**
     * Returns all existing field help files for a component.
     * 
     * @param componentName not null, but can be empty
     * @param monitor 
     * @return FileObject[] not null
     */
    FileObject[] listFieldHelpFiles(String componentName, IProgressMonitor monitor);
    
    /**
     * Returns all view definition files for a component.
     * 
     * @param componentName not null, but can be empty
     * @param monitor 
     * @return FileObject[] not null
     */
    FileObject[] listViewDefinitions(String componentName, IProgressMonitor monitor);
    
    /**
     * Returns the view definition for a component and a specific view definition name.
     * 
     * @param componentName not null, but can be empty
     * @param viewDefName not null, but can be empty
     * @param monitor
     * @return FileObject[] not null
     */
    FileObject[] listViewDefinitions(String componentName, IProgressMonitor monitor, String viewDefName);
    
    /**
     * Returns all Entity file objects that match the filter criteria.
     * Possible filter keys: APM, OI, DT, LO, FH
     * To fetch all existing entities using an empty filter: filter.clear();
     * 
     * @param filter
     * @param monitor
     * @return Map containing all found entities
     */
    Map<String, FileObject[]> listEntities(Map<String, String> filter, IProgressMonitor monitor);
    
    /**
     * @return Returns the full path to where the action log are stored
     */
    IPath getActionLogPath();
    
    /**
     * @return Returns the full path to where the file lock are stored
     */
    IPath getFileLocksPath();
    
    /**
     * @return Returns the name of the envirnoment (e.g. FND1208x)
     */
    String getEnvironmentName();
    
    /**
     * @return Returns the server address
     */
    String getServerAddress();
  
    /**
     * @return Returns the server port
     */
    int getServerPort();
    
    /**
     * @return the Environment Properties instance for this Movex System
     */
    EnvironmentProperties getEnvironmentProperties();
    
    /**
     * @return Returns the name of the components in this environment
     */
    String[] listComponents();
    
    /**
     * @param component compare component name
     * @return true if component exists in this environment
     */
    boolean compareComponents(String component);
    
    /**
    * @return Returns the full path to the data dictionary folder, or null if the path does not exist
    */
    IPath getDataDictionaryPath();
    
    /**
    * @return Returns the full path to the cross reference folder
    */
    IPath getCrossReferencePath();
    
    /**
    * Returns the action log entry path for a real Java source file path
    * @param realJavaPath the real Java source file path
    * @return the relative java path in an actionLog format-> MVX\VERSION\COMP\JVM\PACKAGE_PATHS\SOURCE_FILE.java
    *         null if actionlog entry could not be constructed
    */
    IPath getActionLogEntryPathFromRealJavaPath(IPath realJavaPath);
    
    /**
     * Returns the action log entry path for a real database interface path
     * 
     * @param realDBInterfacePath the real database interface path
     * @return the action log entry path
     */
    IPath getActionLogEntryPathFromRealDBInterfacePath(IPath realDBInterfacePath);
    
    /**
     * Gets the real full path to a java source file
     *
     * @param actionLogEntry actionlog record 
     * @return M3File full path to source file,  or null
     */    
    M3File getRealJavaPath(ActionLogEntry actionLogEntry);
    
    /**
     * @return the Movex version of this system
     */
    String getVersion();
    
    /**
     * @return the program packages
     */
    IPath[] getProgramPackages();
    
    /**
     * Gets the relative paths to the folder where compiled java classes are 
     * deployed, or the folder will be when supported in the future.
     * 
     * @param componentName not null
     * @param jvm not null, can be empty string ""
     * @return It is not guaranteed that the return value is not null or that the paths exists.
     */
    IPath[] getDeployJavaBinaryPaths(String componentName, String jvm);
    
    /**
     * Gets the relative path to the source folder where a java package will be stored 
     * for this Movex system. This method does not garantee that the package exist. The source
     * is always deployed to the source folder under the deploy java folder
     * 
     * @param componentName valid component name
     * @param jvm valid jvm name, can be empty string if java packages are deploy to the root
     * @return the relative java path to the source folder
     */
    IPath getDeployJavaSourcePath(String componentName, String jvm);
           
    /**
     * Builds relative file path to java source within the specified root.
     * In the graphical, click processed, no Fix Source programs location is given so
     * we have to use "targetPath" to point to a valid build path.
     * targetPath should be a path to a Fix Source or Fix Binary or it points to any src folders.
     * 
     * Output file path in different versions for a java source file.
     * 
     * 1242: sp\FIXSOURCE\VERSION\COMP\CMS\OBJNAM\src\com\intentia\pkg\OBJNAM.java
     *
     * @param servicePackName not null
     * @param componentName not null
     * @param jvm not null, can be empty string ""
     * @param targetPath    Path to the local source or binary classpath or another path
     *                      within the ServicePack of interest
     * @return null if the path is null or if the path is not within the SP structure
     * 
     */
    IPath getSpJavaPath(String servicePackName, String componentName, String jvm, IPath targetPath);
    
    /**
     * Gets the relative path used in the actionlogs for a java program (m3 program, service, out interfaces, data structure)
     * or null if the path can't be derived.
     * For example if the actionLog entry is CRS300\123\BE\JDBALP\C_SUA200VAT\src\com\intentia\...\C_SUA200VAT.java
     * this method returns MVX\1208x\BE\JDBALP\com...\C_SUA200VAT.java
     * 
     * @param actionLogEntry java actionlog entry  NOT NULL
     * @return IPath the relative path or null 
     */
    IPath getRelativeJavaPath(ActionLogEntry actionLogEntry);
    
    /**
     * Gets the absolute path to where Movex stored backup files fror MEM
     * @return IPath
     */
    IPath getMEMFolder();
    
    /**
     * @return Returns the packages for DS files
     */
    IPath[] getDSPackages();
    
    /**
     * @return Returns the package for VD files 
     */
    IPath getViewDefPackages();
    
    /**
     * @return Returns the packages for out  
     */
    IPath[] getOutPackages();
    
    /**
     * Gets the relative file path to a view definition
     * @param servicePackName not null
     * @param componentName not null
     * @param viewDefinitionName not null
     * @param targetPath not null
     * @return null if the path is null
     */
    IPath getSpViewDefMNEPath(String servicePackName, String componentName, String viewDefinitionName, IPath targetPath);
    
    /**
     * Gets the relative file path to a view definition (but with mex extension)
     * @param servicePackName not null
     * @param componentName not null
     * @param viewDefinitionName not null
     * @param targetPath not null
     * @return null if the path is null
     */
    IPath getSpViewDefMEXPath(String servicePackName, String componentName, String viewDefinitionName, IPath targetPath);
    
    /**
     * Gets the absolute file path to the real view definition file
     * @param actionLogEntry not null
     * @return M3File with path to the real view definition file, or null if the file can't be found
     * @throws MAKException if the full path can't be obtained from the server
     */
    M3File getRealViewDefinitionPath(ActionLogEntry actionLogEntry) throws MAKException;
    
    /**
     * @param entry actionlog entry
     * @return the java package path for the entry
     */
    IPath getJavaPackagePath(ActionLogEntry entry);
    
    /**
     * Builds relative file path to deployment zip file for language strings.
     * The path can be resolved on the local machine, but there is no file, if the
     * language properties has been changed from within MEX and the language strings
     * has not been exported yet using interagtion manager.
     * 
     * @param componentName
     * @param locale
     * @return M3File a rel path to the language zip file
     *         e.g. MVX\\VERSION\\COMP\\TFix\\api\\VERSION.zip
     */
    M3File getLanguageZipDeployPath(String componentName, String locale);
    
    /**
     * Builds relative file path to source within the specified root.
     * In the graphical, click processed, no Fix Source programs location is given so
     * we have to use "targetPath" to point to a valid build path.
     * targetPath should be a path to a Fix Source or Fix Binary or it points to any lang folders.
     * 
     * Output file path in different versions for a language source field.
     * 
     * 1242: MVX\FIXSOURCE\VERSION\COMP\TAM\LangStrings_xx_YY.mle
     * 
     * @param servicePackName  not null
     * @param componentName not null
     * @param language not null
     * @param targetPath    Path to the local source or binary classpath or another path
     *                      within the ServicePack of interest
     * @return null if the path is null or if the path is not within the SP structure
     * 
     */
    IPath getSpLanguagePath(String servicePackName, String componentName, String language, IPath targetPath);
    
    /**
     * Gets the full path to the folder where database sql files are deployed, the actual deploy sql file path
     * for a DBI program can be generated like this:
     * 
     * 1242: databaseDataFolder\CCS\CRS002ACOSU
     * 
     * @return full path to where the database files are deployed
     */
    IPath getDatabaseDataFolder();
    
    /**
     * Gets the file path to the real language zip file
     * 
     * @param actionLogEntry not null
     * @return M3File with path to the full path to the
     * language zip in the envroot subfolder
     * But the file itself may not exists if m/x has not been started on the server   
     */
    M3File getRealLanguageZipPath(ActionLogEntry actionLogEntry);
    
    /**
     * Gets the full real path to mef.dat file, which contains filed help information
     * the file MEF.dat should always exits on a Movex Server so the real 
     * file should exists and should be a File, not a directory
     * 
     * @param actionLogEntry between not null
     * @return M3File contains the full path to MEF.dat or null if the path can't be derived
     * @throws MAKException if the request could not complete successfully
     */
    M3File getRealFieldHelpPath(ActionLogEntry actionLogEntry) throws MAKException;
    
    /**
     * Builds relative file path to source within the specified root.
     * In the graphical, click processed, no Fix Source programs location is given so
     * we have to use "targetPath" to point to a valid build path.
     * targetPath should be a path to a Fix Source or Fix Binary or it points to any help folders.
     * If the path is e.g. sp\FIXSOURCE\VERSION\COMP\CMS\OBJNAM_CMS_VERSION.hmf
     * the method parse the path returns MVX\VERSION\COMPONENT\CMS\html\OBJNAM_xx_YY.html
     * 
     * The method can't verify if the OBJNAM_xx_YY.html file exists
     * 
     * @param servicePackName not null
     * @param targetPath
     * @return null if the path is null or if the path is not within the SP structure
     * 
     */
    IPath getSpFieldHelpPath(String servicePackName, IPath targetPath) throws MAKException;
    
    /**
     * Builds relative file path to deployment zip file for a database interface.
     * 
     * @param componentName
     * @return IPath with db zip deploy file path 
     * the zip-file datbaseInterface.zip
     *  * 1242: MVX\\VERSION\\COMP\\TFix\\dbi\\datbaseInterface.zip
     */
    IPath getDBInterfaceZipDeployPath(String componentName);
    
    /**
     * Builds relative file path to deployment zip file for a database interface.
     * 
     * 1242: sp\FIXSOURCE\VERSION\COMP\interfaceName (\dbi|\itr)
     * 
     * @param servicePackName
     * @param componentName
     * @param dbiName
     * @return null if the path is null
     */
    IPath getSpDBInterfacePrefixPath(String servicePackName, String componentName, String dbiName);
    
    /**
     * Gets the full path to the dbi zip file
     * 
     * @param actionLogEntry not null
     * @return M3File contains the full path to dbi zip file 
     * or null if the path can't be derived
     */
    M3File getRealDBIZipPath(ActionLogEntry actionLogEntry);
    
    /**
     * Gets the action log entry path of a database interface
     * 
     * @param componentName
     * @param dbiName
     * @return the action log entry path
     */
    IPath getDBInterfaceActionLogEntryPath(String componentName, String dbiName);
    
    /**
     * Gets the file path to the real language (mle) file
     * 
     * @param actionLogEntry not null
     * @return M3File contains the full path to lang folders or
     * null if the path can't be derived
     * @throws MAKException if the request could not complete successfully
     */
    M3File getRealLanguagePath(ActionLogEntry actionLogEntry)  throws MAKException;
    
    /**
     * Sets the MovexUISites object available to the Movex system 
     * 
     *
     * @param uiSites MovexUISiteList
     */    
    void setMovexUISites(MovexUISiteList uiSites);
    
    /**
     * Returns the MovexUISiteList available to the Movex system
     *
     * @return MovexUISiteList 
     */    
    MovexUISiteList getMovexUISites();
    
    /**
     * Gets the relative path for the view definition file	
     * 
     * This means that you get the MvxRelPath out of actionLogEntry and remove .*??
     * 
     * @param realViewDefPath as entered by the user
     * @return relative path to path (or null if the path to view definition not exists)
     */
    IPath getActionLogEntryPathFromRealViewDefPath(String realViewDefPath);
    
    /**
     * Gets the relative path for the language zip file	
     * 
     * @param realLanguageZipPath new zip file path as entered by the user
     * @return relative path to path (or null if the path does not exist) 
     */
    IPath getActionLogEntryPathFromRealLanguageZip(String realLanguageZipPath);
    
    /**
     * Gets configuration properties attached to 
     * the runtime environment
     * 
     * @return ConfigurationProperties 
     */
    ConfigurationProperties getConfigurationProperties();
    
    /**
     * @return a path to the Movex environment below the MAK home folder
     */
    IPath getToolsEnvironmentPath();
    
    /**
     * Returns file names of the stylesheet files
     * @return String[] relative path to Movex installation
     */
    String[] getFHStylesheet();
    
    /**
     * Returns template name for Field help xml
     * @return String
     */
    String getFHTemplate();
    
    /**
     * Returns project directory for backup files
     * @return IPath
     */
    IPath getMakHomeBackupPath();
    
    /**
     * Gets the path to where the java source code for a program in VFix
     * would be located 
     *
     * @param componentPath java program path, relative to the root dir  
     * @param targetPath full target path of the real object to check for
     * @return IPath the abs path to java code or null if java doesn't exists
     */
    IPath getJavaSourceFromVFix(String componentPath, IPath targetPath);
    
    
    /**
     * Gets the path to where the java source code for a program in HFix
     * would be located
     *
     * @param componentPath java program path, relative to the root dir
     * @param targetPath full target path of the real object to check for
     * @return IPath the abs path to java code or null if java doesn't exists
     */
    IPath getJavaSourceFromHFix(String componentPath, IPath targetPath);
    
    /**
     * Gets the folder where annotation report would be stored.
     * 
     * @param componentName
     * @param spTempFolder
     * @param reportName
     * @param addRefDoc
     * @return IPath to where the report would be stored
     */
    IPath getJavaAnnotationReport(String componentName, IPath spTempFolder, String reportName, boolean addRefDoc);
    
    /**
     * Builds the classpath to java HFix program
     *
     * @param componentPath java program path, relative to the root dir 
     * @return IPath[] the abs paths to java code or null if java doesn't exists
     */
    IPath[] getJavaBinaryPathsFromHFix(String componentPath);
    
    /**
     * Builds the classpath to java VFix program
     *
     * @param componentPath java program path, relative to the root dir 
     * @return IPath[] the abs paths to java code or null if java doesn't exists
     */
    IPath[] getJavaBinaryPathsFromVFix(String componentPath);
    
    /**
     * Returns a list with all installed m/x ui types
     * @return MovexUISite[] 
     */
    MovexUISite[] listSupportedUITypes();
     
	/**
	 * Gets a list of all known caches to the MovexSystem instance
	 * 
	 * @return Cachable[], Cachable elements with 
	 * information about file caching
	 */
	Cachable[] listCachables(IProgressMonitor monitor);
	
    /**
     * Returns a specific sandbox.
     * 
     * @param sandboxName not null
     * @return a specific sandbox object, will always return a sandbox object despite that the sandbox doesn't exist in the environment.
     */
    Sandbox getSandbox(String sandboxName);
    
    /**
     * Returns a ServicePack manipulation object.
     * 
     * @param targetFolder
     * @param name
     * @param overwrite
     * @param fileExistConfirmator
     * @return ServicePack, will always create a new ServicePack object which can create a new ServicePack or update existing ServicePack.
     */
    ServicePack createSP(IPath targetFolder, String name, boolean overwrite, FileExistHandler fileExistConfirmator) throws MAKException;

    /**
     * Returns the relative path to the viewDef SP folder.
     * 
     * @param servicePackName not null
     * @param componentName not null
     * @param sandboxName not null 
     * @param targetFolder not null
     * @return IPath path to viewDef, null if path can't be build
     */
    IPath getSpViewDefPath(String servicePackName, String componentName, String sandboxName, IPath targetFolder);
    
    /**
     * Returns the real viewDef folder name, with or without ".mne" extension ".mex" will be added automatically.
     * To get the complet viewDef name <code>return viewDefName + getViewDefExtension();</code> should be used.
     * 
     * @param componentName
     * @param sandboxName
     * @return viewDef folder name, or empty string if viewDef can't be resolved based on method arguments.
     */
    String getViewDefDeployFolderName(String componentName, String sandboxName);
    
    /**
     * Returns the view definition folder name within a sub fix folder including ".mne" extension, in some version ".mex" should be used - version specific.
     * 
     * @param componentName
     * @param sandboxName
     * @param viewDefName
     * @return viewDef folder name, or empty string if viewDef can't be resolved based on method arguments.
     */
    String getViewDefFixFolderName(String componentName, String sandboxName, String viewDefName);
   
    /**
     * Gets a TempFix manipulation object to work with a TempFix on the
     * local file system.
     *  
     * @param targetFolder targetFolder where the TempFix is to be created
     * @param name name of the TempFix
     * @param comment optional comment
     * @param overwrite     if true and TempFix exists whithin targetFolder,
     *                      TempFix will be overwritten, otherwise an exception will be thrown
     * @return TempFix temp fix manipulation object
     */
    TempFix createTempFix(IPath targetFolder, String name, String comment, boolean overwrite);
    
    /**
     * @return True if ui usability is supported false otherwise
     */
    boolean isViewDefUsabilitySupported();
    
    /**
     * Returns the M3 runtime of this system.
     * 
     * @return M3Runtime for this system
     * @throws MAKException if the runtime can't be obtained
     */
    M3Runtime getRuntime()
    	throws MAKException;
    
    /**
     * Returns the M3 runtime of this system, using the user authentication
     * attained through the given MAKCredentialsProvider.
     * 
     * @param credentialsProvider the MAKCredentialProvider that knows how to obtain user/pwd information
     * @return M3Runtime for this system
     * @throws MAKException if the runtime can't be obtained
     */
    M3Runtime getRuntime(MAKCredentialsProvider credentialsProvider)
    	throws MAKException;
    
    /**
     * @return True if CodeComplete and Syntax checker are initialzed
     */
    boolean isInitialized();
    
    /**
     * Lists the action IDs connected to the given entity.
     * 
     * Please note that the hint file object could represent a file that hasn't been exported, so you 
     * must check with file system to see if the class files truly exist!
     * 
     * @param actionLogEntityHint         the Entity of interest
     * @param fileObjectHint              a file object hint
     * @return String[]                   the connected action IDs
     */
    String[] listConnectedActionIDs(String actionLogEntityHint, FileObject fileObjectHint);
    
    /**
     * Creates a new dependency relation between the specified entity and the specified user
     * 
     * @param entity
     * @param user
     * @param hint
     */
    void connect(String entity, String user, FileObject hint);
    
    /**
     * Computes and return the dependencies between the given action logs and the files connected to the given Application User.
     * 
     * @param actionLogs action logs to be analyzed
     * @param application application
     * @param user Application User
     * @return ActionLogDependency[] all dependecies found
     */
    ActionLogDependency[] listDependencies(ActionLog[] actionLogs, final String application, final String user);
    
    /**
     * @return String MAK property name for loca server source path access
     */
    String getSourcePathAccess();
    
    /**
     * @return String MAK property name for classpath access
     */
    String getClassPathAccess();
    
    /**
     * @return String MAK property name for ui path access
     */
    String getUIPathsAccess();
    
    
    /**
     * @return String MAK Propert name for database data folder access
     */
    String getDatabaseDataFolderAccess();
    
    /**
     * @return Absolute path to folder where Movex language files are deployed
     */
    IPath getMAKLanguagesPath();
    
    /**
     * @param locale
     * @return Absolute path to the language file 
     * for a given locale
     */
    IPath getMAKLanguagesPath(String locale);
    
    /**
     * @return Path to where the MAK installation is located
     */
    IPath getMAKHomePath();
    
    /**
     * Builds relative file path to deployment zip file for database interface.
     * 
     * @param componentName
     * @param dbiZipFileName
     * @return File a rel path to an dbizip file
     */
    M3File getDBIZipDeployFile(String componentName, String dbiZipFileName);
    
    /**
     * Removes all dependency logs for the specified applicaiton
     *  
     * @param application 
     */
    void removeDependenciesLogs(String application);
    
    /**
     * Removes a dependency from the local environment
     * 
     * @param actionLogEntity entity to remove
     */
    void removeDependency(ActionLogEntity actionLogEntity);
    
    /**
     * @return JavaCompliance instance describing the version used
     * by he java 
     */
    JavaCompliance getJavaCompliance();
    
    /**
     * Checks if the MovexSystem supports a specific feature
     * 
     * @param featureId feature identifier
     * @return true if the specified feature is supported by this MovexSystem instance
     */
    boolean isSupported(int featureId);
    
    /**
     * Returns the label for a supplied component version, 
     * for instance labeled 1244 for version 12.4.4
     * 
     * @param component input component/version
     */
    String getVersionLabel(String component);
    
    /**
     * The path in Java that contains to relative path to MNEENV.Fix 
     * 
     * @param languagePath Can be actionLogEntry path or FileTreeItem path
     *  
     * @return the path to mneenv fix
     *
     */
    IPath getMNEEnvFixPath(IPath languagePath) throws MAKException;
    
    /**
     * @return the ID of this system
     */
    String getID();
    
    /**
     * Checks if specific user has been connected for this environment
     * 
     * @param configuration Movex configuration name, must not be null (if needetd, a fake configuration name can be provided)
     * @param user user name, must not be null
     * @param fileObject fileobject, optional
     * @return true if the user is connected
     */
    boolean isConnected(String configuration, String user, FileObject fileObject);
    
    /**
     * Checks if supplied java path has java files or class files in the 
     * MVX or Fix structure of the current RPG X installation.
     * A file in this structure indicates the file is view as external by RPG X.
     * 
     * @param description java path
     * @return true if market modifications exist
     */
    boolean hasJavaMarketModifications(IPath description);
    
    /**
     * Checks if supplied program path has rpg cpy files or rpg source files in the 
     * MVX or Fix structure of the current RPG X installation.
     * A file in this structure indicates the file is view as external by RPG X.
     * 
     * @param description program path
     * @return true if market modifications exist
     */
    boolean hasProgramMarketModifications(IPath description);
    
    /**
     * Prints an info message to the log
     * 
     * @param message
     */
    void log(String message);
    
    /**
     * Sets the MAKCredentialsProvider pointed to by this MovexSystem instance 
     * 
     * 
     * @param credProvider MAKCredentialsProvider that knows how to obtain user credentials
     */
    void setMAKCredentialsProvider(MAKCredentialsProvider credProvider);
    
    /**
     * Parses the component from a Movex Path
     * 
     * @param componentPath full Movex path like C:\mvx\1242\TST\ or
     * a relative path like TST\file
     * @return String a 3 char component or null 
     */
    String parseComponentFromPath(IPath componentPath);

    /**
     * 
     * @return True if the MAK Java caches are 
     * being used, false if not
     */
    boolean isUseLocalCache();
    
    /**
     * Verifies that the cache is up to date, checks file dates and 
     * recreates the cached files when necessary
     */
    void updateLocalCache();
    
    /**
     * @return M3ClassPathEntry array with the files that must be put on the 
     * classpath to enable the full MAK functionality.
     * 
     */
    M3ClassPathEntry[] getClasspath();
    
    /**
     * @return Path to the root directory where the cache for this MovexSystem resides. 
     * If cache is not supported, or haven't been created, the path will be empty, and not null
     */
    IPath getMAKHomeCachePath();
    
    /**
     * If true, precompiled caches will be used for the local installation of the
     * updated java files from newer versions of the Movex server installations.
     * 
     * If false, the latest versions of the updated java 
     * files will be read and parsed instead.
     * 
     * @param useCache boolean 
     */
    void setUseLocalCache(boolean useCache);
    
    /**
     * Decides if a Movex path indicates that the path is a MI program source file
     * 
     * @param movexPath
     * @return true if the path indicates a MI program, otherwise false
     */
    boolean isMIProgram(IPath movexPath);
    
    /**
     * Decides if a Movex path indicates that the path is a MI data structure source file
     * 
     * @param movexPath
     * @return true if the path indicates a DS, otherwise false
     */
    boolean isMIDataStructure(IPath movexPath);
    
    
    /**
     * Returns the classpath of this system as a Classpath object, next to the M3ClassPathEntry
     * array from getClasspath().
     */
    Classpath getClasspathObject();
    
    /**
     * Returns the environment fix path for a language path. The 1243 system gives the same result
     * as getMNEEnvFixPath().
     */
    IPath getLanguageEnvFixPath(IPath languagePath) throws MAKException;
}
