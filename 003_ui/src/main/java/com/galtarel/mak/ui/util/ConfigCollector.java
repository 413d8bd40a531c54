/*
 * Gathers diagnostic information about the Eclipse installation, the workspace and each M3 system
 * used by workspace projects, and packs it into a ZIP archive in a directory the user picks.
 * run(IProgressMonitor) leads to collectData, which asks for the directory, calls the collectors
 * in a fixed order and zips last. The collectors share two fields: m_files maps each source file's
 * absolute path to its entry name in the archive, and m_tempFiles lists files written into the
 * output directory that are deleted after the zip step. Most failures are logged and that step
 * skipped, so one bad source does not stop the report.
 */
package com.galtarel.mak.ui.util;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.MAKCst;
import com.galtarel.mak.core.export.ZIPFile;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.m3.foundation.M3Runtime;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.AccessCheckerUtil;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.ui.common.UIConsoleWriter2;
import com.galtarel.mak.ui.common.processor.AbstractInstruction;
import com.galtarel.mak.ui.common.processor.Context;
import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.util.http.UserCredentialsProvider;
import com.galtarel.mak.util.MAKException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public final class ConfigCollector extends AbstractInstruction {

	protected static final Logger LOGGER = Logger.getLogger(ConfigCollector.class);
    
    /**
     * Directory chosen in selectDirectory; null after the dialog is cancelled.
     */
    protected String m_destinationPath;
    
    /**
     * Absolute paths of files this class wrote itself (text reports, property dumps, error files);
     * only these are deleted after zipping, never the collected Eclipse, log or patch files.
     */
    private List/* <String> */m_tempFiles;

    /**
     * Absolute source path to entry name inside the ZIP; zipIt adds exactly these entries, so a
     * file that is not registered here is left out of the archive.
     */
    private Map/* <String, String> */m_files;
    
    public ConfigCollector() {
        // The id string matches the one collect passes to ProcessorFactory.create.
        super("Generate MAK Info File (ZIP)...", null, false, "CONFIG_COLLECT");
    }
    
    /**
     * Failures inside the collection are logged rather than returned, so the status is OK whenever
     * run(monitor) returns normally.
     */
    public IStatus run(Context context, IProgressMonitor monitor) throws MAKException {
        run(monitor);
        return new Status(IStatus.OK, ID, IStatus.OK, "", null);
    }
    
    public void collect(final Shell shell) {
        // Hands this instruction to a processor created for the same id and starts it; the shell
        // argument is not used.
        Processor processor = ProcessorFactory.create("CONFIG_COLLECT");
        processor.add(this);
        processor.run();
    }
    
    private void collectData(final IProgressMonitor progress) {
        try {
            // Both collections are recreated on every run, so entries from an earlier report never
            // reach the next archive.
            m_files = new HashMap/* <String, String> */();
            m_tempFiles = new ArrayList/* <String> */();

            selectDirectory();

            // Null means the directory dialog was cancelled; nothing is written.
            if (m_destinationPath == null)
                return;

            File outputDir = new File(m_destinationPath);
            // mkdirs returns false for a directory that already exists, so the exists check keeps
            // an existing folder acceptable.
            if (outputDir.mkdirs() == false && outputDir.exists() == false) {
                showError("The selected directory is not valid - " + outputDir);
                return;
            }

            // The 100 units are split 72 for the server view step, 18 for the other files and 10
            // for the ZIP, matching the SubProgressMonitor shares below.
            progress.beginTask("Gathering info for MAK error report ZIP file", 100);
            progress.subTask("");
            File eclipseDir = new File(Platform.getInstallLocation().getURL().getPath());
            File workspaceDir = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile();
            File patchDir = MAKCorePlugin.getPath("tools").append("Patches").toFile();
            File makCoreDir = MAKCorePlugin.getPath("").toFile();
            File eclipseConfigDir = new File(eclipseDir,"configuration");
            
            // Every collector must run before createZip, which archives only what m_files holds at
            // that moment.
            collectFromServerView(outputDir, new SubProgressMonitor(progress,
                72));
            collectLocalJvmInfo(outputDir);
            collectLinkedFolders(outputDir);
            collectConfigDetails(outputDir);
            getFiles(new SubProgressMonitor(progress, 18), eclipseDir, workspaceDir, patchDir, eclipseConfigDir, makCoreDir);
            collectWSProjects(outputDir);
            collectMAKInfo(outputDir);
            createZip(outputDir, new SubProgressMonitor(progress, 10));
        }
        finally {
            // Runs on every exit, including the early returns above, so the monitor is always
            // closed.
            progress.setTaskName("");
            progress.done();
        }
    }

    // ---------------------------------------------------------------------------------------

    private void collectMAKInfo(File outputDir) {
        StringBuffer data = new StringBuffer();
        // Written to makInfo.txt, one label and value per line.
        data.append("MAK HB moniker and build id: ").append(MAKCst.MAK_FULL_VERSION_STRING);
        data.append("\nLPD feature enabled: ").append(LPD.isEnabled());
        createFile(outputDir, "makInfo.txt", data.toString());
    }
    
    private void collectWSProjects(File tempDir) {
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        StringBuffer data = new StringBuffer();
        for (IProject project : projects) {
            // One tab-separated line per workspace project, name then open state, with CRLF line
            // ends.
            data.append(project.getName()).append("\t");
            if (project.isOpen()) 
            {
                data.append("(OPEN)");                
            }
            else {
                data.append("(CLOSED)");
            }
            data.append("\r\n");
        }
        createFile(tempDir, "wsProjects.txt", data.toString());
    }
    
    private void createZip(File outputDir, IProgressMonitor progress) {
        zipIt(progress, outputDir);
        // Temporary files are removed even when zipIt returned early because of cancellation.
        deleteFiles(m_tempFiles);
    }
    
    private void collectLocalJvmInfo(File tempDir) {
        // The access control file is expected as mak2.dat in the local data folder; its path is
        // reported whether or not it exists.
        File security = new File(MAKPreferences.getLocalDataFolder(), "mak2.dat");
        String licenseFile = security.getAbsolutePath();
        String tmpDirStr = System.getProperty("java.io.tmpdir");
        String wspaceStr = getWorkspaceName();

        File license = new File(licenseFile);
        File tmpDir = new File(tmpDirStr);
        File wspace = new File(wspaceStr);

        // Each permission text is the read check and the write check joined by a space.
        String licensePermissions = AccessCheckerUtil.canRead(license) + " " + AccessCheckerUtil.canWrite(license);
        String jvmTmpPermissions = AccessCheckerUtil.canRead(tmpDir) + " " + AccessCheckerUtil.canWrite(tmpDir);
        String wspacePermissions = AccessCheckerUtil.canRead(wspace) + " " + AccessCheckerUtil.canWrite(wspace);

        StringBuffer data = new StringBuffer();
        data.append("java.runtime.version=").append(System.getProperty("java.runtime.version")).append("\n");
        data.append("os.name=").append(System.getProperty("os.name")).append("\n");
        data.append("java.io.tmpdir=").append(tmpDirStr).append(" (").append(jvmTmpPermissions).append(")\n");
        data.append("workspace path=").append(wspaceStr).append(" (").append(wspacePermissions).append(")\n");
        data.append("access control file=").append(licenseFile).append(" (").append(licensePermissions).append(")\n");
        createFile(tempDir, "misc.txt", data.toString());
    }
    
    /**
     * Returns false only on cancellation; a failure to list systems is logged and still yields
     * true.
     */
    private boolean collectFromServerView(File tempDir, IProgressMonitor progress) {
        try {
            progress.beginTask("Collecting ServerView info..", 100);
            List systems = getMovexSystems();
            for (Iterator iter = systems.iterator(); iter.hasNext();) {
                if (isCanceled(progress))
                    return false;

                // Each system gets an equal share: with 3 systems, 100 / 3 gives 33 units each, 99
                // in total; an empty list skips the loop, so no division by zero occurs.
                collectFromServerViewFor((MovexSystem) iter.next(), tempDir,
                    new SubProgressMonitor(progress, 100 / systems.size()));
            }

            return true;
        }
        catch (MAKException e) {
            LOGGER.error("Failed to collect Serverview info", e);
            return true;
        }
        finally {
            progress.done();
        }
    }
    
    private void collectFromServerViewFor(MovexSystem mvxSystem, File tempDir, IProgressMonitor progress) {
        
        ConfigurationProperties config = mvxSystem.getConfigurationProperties();
        // Environment id and name joined by a semicolon; the result prefixes the per-system file
        // names such as <id>;<name>.configInfo.txt.
        String envName = config.getEnvironmentId() + ";" + config.getName();
        getServerviewData(progress, tempDir, mvxSystem, envName);
        createFile(tempDir, envName + ".configInfo.txt", getConfigInfo(mvxSystem));
    }
    
    private void showError(final String s) {
        LOGGER.error(s);
        // syncExec runs the dialog on the UI thread and blocks the caller until it is closed.
        Display.getDefault().syncExec(new Runnable() {

            public void run() {
                MessageDialog.openError(new Shell(), "Error", s);
            }
        });
    }

    private void getServerviewData(IProgressMonitor progress, File tempDir, MovexSystem mvxSystem, String envName) {
        try {
            progress.subTask("");
            progress.setTaskName("Retrieving Server view files for " + mvxSystem.getEnvironmentName());
            progress.subTask("");
            progress.setTaskName("Retrieving movex class path info");

            // Writes the class path listing first; on cancellation the property dump is skipped.
            getFromClasspath(mvxSystem, envName, tempDir, progress);
            if (isCanceled(progress))
                return;

            M3Runtime mvxRuntime = mvxSystem.getRuntime(new UserCredentialsProvider());
            // The dumped files are written into tempDir, so they are registered both for the
            // archive and for deletion.
            File[] files = mvxRuntime.dumpProperties(tempDir);
            for (int i = 0; i < files.length; i++) {
                m_files.put(files[i].getAbsolutePath(), files[i].getName());
                m_tempFiles.add(files[i].getAbsolutePath());
            }

        }
        catch (MAKException e) {
            // Caught per system, so the remaining systems are still processed.
            LOGGER.error("Error while getting serverview info for env=" + envName + " in system " + mvxSystem, e);
        }

    }

    @SuppressWarnings("unchecked")
    private void zipIt(IProgressMonitor progress, File outputDir) {

        // A cancelled run produces no archive; createZip still deletes the temporary files.
        if (isCanceled(progress))
            return;

        progress.subTask("");
        progress.setTaskName("Creating ZIP file");
        progress.beginTask("Creating ZIP file", 100);

        Set fileNameSet = m_files.keySet();
        String fileName = getFileName(outputDir);
        ZIPFile zipFile = new ZIPFile(new Path(fileName), null);
        // HashMap key order is unspecified, so entry order in the archive can differ between runs.
        for (Iterator iter = fileNameSet.iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            // Failures are handled inside addToZip, so one unreadable file does not stop the loop.
            addToZip(key, zipFile, outputDir);
            // With 7 files each step reports 100 / 7 = 14 units; an empty map skips the loop.
            progress.worked(100 / fileNameSet.size());
        }

        try {
            zipFile.close();
            LOGGER.info("ZIP file created: " + fileName);
        }
        catch (MAKException e) {
            LOGGER.error("Failed to create MAK info zip file", e);
        }

        // Posted asynchronously so the worker does not wait for the UI thread to print the console
        // message.
        Display.getDefault().asyncExec(new Runnable() {

            public void run() {
                UIConsoleWriter2.getInstance().info("MAK info zip file created in " + outputDir.toString());
            }
        });
        progress.done();
    }
    
    /**
     * Entries take only the stored name, not the source path, so files from different folders sit
     * flat at the archive root.
     */
    private void addToZip(String key, ZIPFile zipFile, File outputDir) {
        try {
            M3File m3File = new M3File(new Path(key));
            zipFile.appendEntry(new Path((String) m_files.get(key)), m3File);
        }
        catch (MAKException e) {
            LOGGER.error("Errors occurred when adding info to MAK info zip", e);
            addErrorToZip(e, outputDir, zipFile);
            return;
        }
    }
    
    /**
     * Turns a failed entry into a zipErrorN.txt entry holding the stack trace, so the problem is
     * visible inside the archive itself.
     */
    private void addErrorToZip(MAKException e, File outputDir, ZIPFile zipFile) {
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        try {
            File errorFile = getErrorFile(outputDir);
            e.printStackTrace(new PrintStream(boas));
            FileUtils.writeStringToFile(errorFile, boas.toString(), "UTF-8");
            zipFile.appendEntry(new Path(errorFile.getName()), new M3File(new Path(errorFile.getAbsolutePath())));
            // Added straight to the archive and only to m_tempFiles, so the m_files key set that
            // zipIt is iterating is not changed.
            m_tempFiles.add(errorFile.getAbsolutePath());
        }
        catch (IOException ioe) {
            LOGGER.error("Failed to add error to zip file", ioe);
        }
        catch (MAKException mae) {
            LOGGER.error("Failed to add error to zip file", mae);
        }
        finally {
            IOUtils.closeQuietly(boas);
        }
    }
    
    /**
     * Tries zipError1.txt up to zipError1000.txt: key starts at 0 and is incremented before use,
     * and the loop ends after the check for 1000 fails.
     */
    private File getErrorFile(File outputDir) throws MAKException {
        int key = 0;
        do {
            File errorFile = new File(outputDir, "zipError" + (++key) + ".txt");
            if (errorFile.exists() == false)
                return errorFile;
        }
        while (key < 1000);

        throw new MAKException("Failed to create an error file");
    }
    
    /**
     * Picks MAKInfo.zip, then MAKInfo1.zip to MAKInfo99.zip, the first that does not exist; if all
     * exist, the MAKInfo99.zip path is returned anyway.
     */
    private String getFileName(File outputDir) {
        String filename = new File(outputDir, "MAKInfo.zip").getAbsolutePath();
        if (!new File(filename).exists())
            return filename;

        for (int i = 1; i < 100; i++) {
            filename = new File(outputDir, "MAKInfo" + i + ".zip").getAbsolutePath();
            if (!new File(filename).exists())
                return filename;
        }

        return filename;
    }
    
    /**
     * Distinct systems across all workspace projects, using equals through contains; projects
     * without a system are skipped and a null project root gives an empty list.
     */
    private List getMovexSystems() throws MAKException {
        try {
            List systems = new ArrayList/* <MovexSystem> */();

            ProjectRoot prjRoot = WorkspaceUtil.getProjectRoot().getProjectRoot();

            if (prjRoot != null) {
                Collection prjs = prjRoot.getProjects();
                for (Iterator iter = prjs.iterator(); iter.hasNext();) {
                    Project prj = (Project) iter.next();
                    MovexSystem movexSystem = prj.getMovexSystem();
                    if (movexSystem != null)
                        if (systems.contains(movexSystem) == false)
                            systems.add(movexSystem);
                }
            }

            return systems;
        }
        catch (MAKException e) {
            throw new MAKException("Failed to list available M3 system instances", e);
        }
    }
    
    /**
     * Six steps each report 100 / 6 = 16 units, 96 in total, or 80 when the patch directory is
     * absent; the files are only registered, not copied.
     */
    private void getFiles(IProgressMonitor progress, File eclipseDir, File workspaceDir, File patchDir, File eclipseConfigDir, File makCoreDir) {

        progress.beginTask("Getting other files..", 100);
        // Eclipse workspace .log
        getFile(new File(workspaceDir, ".metadata"), ".log", progress);
        progress.worked(100 / 6);

        // Eclipse product info
        getFile(eclipseDir, ".eclipseproduct", progress);
        progress.worked(100 / 6);

        // Eclipse configuration
        getFile(eclipseConfigDir, "config.ini", progress);
        progress.worked(100 / 6);

        // MAK log
        FilenameFilter logFilter = new FilenameFilter() {

            public boolean accept(File dir, String name) {
                File temp = new File(dir, name);
                // Accepts readable regular files whose name contains "log" anywhere, so rotated
                // logs are picked up too.
                if (name.contains("log") && temp.canRead() && temp.isFile()) {
                    return true;
                }
                return false;
            }
        };
        // getFilesInDir returns null when the log path cannot be listed, hence the null check.
        Map logs = getFilesInDir(MAKCorePlugin.getDefault().getLogPath().toFile(), logFilter, progress);
        if (logs != null)
            m_files.putAll(logs);
        progress.worked(100 / 6);

        // Patches
        if (patchDir.exists()) {
            FilenameFilter filter = new FilenameFilter() {

                // Every readable regular file directly in the patch directory; subdirectories are
                // not entered.
                public boolean accept(File dir, String name) {
                    File temp = new File(dir, name);
                    if (temp.canRead() && temp.isFile()) {
                        return true;
                    }
                    return false;
                }

            };

            Map files = getFilesInDir(patchDir, filter, progress);
            m_files.putAll(files);
            progress.worked(100 / 6);
        }

        getFile(makCoreDir, "about.mappings", progress);
        progress.worked(100 / 6);

        progress.done();
    }



    
    /**
     * Plain text report for one system: the UI and core bundle names and versions, server address
     * and port, configuration name, and the access results for each configured path.
     */
    private String getConfigInfo(MovexSystem mvxSystem) {
        StringBuffer cpPathStatus = new StringBuffer();
        // The MAK home path line carries its read and write checks in parentheses, like the
        // entries in misc.txt.
        File cpPath = mvxSystem.getMAKHomePath().toFile();
        cpPathStatus.append(cpPath.getAbsolutePath());
        cpPathStatus.append(" (");
        cpPathStatus.append(AccessCheckerUtil.canRead(cpPath));
        cpPathStatus.append(" ");
        cpPathStatus.append(AccessCheckerUtil.canWrite(cpPath));
        cpPathStatus.append(")\n\n");

        StringBuffer data = new StringBuffer();
        data.append(((String) MAKUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Name")).toString() + "\n");
        data.append("Version: "
            + ((String) MAKUIPlugin.getDefault().getBundle().getHeaders().get("Bundle-Version")).toString());
        data.append("\n\n");

        data.append(((String) MAKCorePlugin.getDefault().getBundle().getHeaders().get("Bundle-Name")).toString() + "\n");
        data.append("Version: "
            + ((String) MAKCorePlugin.getDefault().getBundle().getHeaders().get("Bundle-Version")).toString());
        data.append("\n\n");

        data.append("M3 address: " + mvxSystem.getServerAddress() + "\n");
        data.append("Server view port: " + mvxSystem.getServerPort() + "\n\n");
        data.append("Configuration: " + mvxSystem.getConfigurationProperties().getName() + "\n\n");
        data.append("SourcePath: \n" + mvxSystem.getSourcePathAccess() + "\n");
        data.append("MAK Home path: \n").append(cpPathStatus);
        data.append("ClassPath: \n" + mvxSystem.getClassPathAccess() + "\n");
        data.append("MNE paths: \n" + mvxSystem.getUIPathsAccess() + "\n");
        data.append("Database Data Path: \n" + mvxSystem.getDatabaseDataFolderAccess() + "\n\n");

        return data.toString();
    }
    /**
     * Returns the OS-specific path of the workspace root, not a display name.
     */
    private String getWorkspaceName() {
        IWorkspace workspace = ResourcesPlugin.getWorkspace();
        IWorkspaceRoot root = workspace.getRoot();
        // Get the workspace root location
        IPath location = root.getLocation();
        // Convert the file to an OS specific string
        return location.toOSString();
    }
    
    /**
     * Writes <envName>.classpathInfo.txt listing each existing class path entry and the classes
     * below it; on cancellation it returns before writing, so no file is registered.
     */
    public void getFromClasspath(MovexSystem mvxSystem, String envName, File file, IProgressMonitor progress) {

        String fileName = envName + ".classpathInfo.txt";
        File fullPath = new File(file, fileName);
        StringBuffer data = new StringBuffer();

        // this is the location of the mvx base paths.
        String mvxBasePathStr = "\\MVX\\"+ mvxSystem.getVersion()+"\\base" ;
        // getting the path for the fix plugins all patch plugins
        String fix = null;
        // Only for version string 1243 is a fix path pattern set; otherwise fix stays null and no
        // class versions are read.
        if(mvxSystem.getVersion().equals("1243")){
            fix = "\\Fix\\FND\\TFix\\";
        }
        
        progress.beginTask("Retrieving information from class path", 90);
        M3ClassPathEntry[] classpath = mvxSystem.getClasspath();
        for (int i = 0; i < classpath.length; i++) {
        	File cp = classpath[i].getOriginalPath().toFile();
            if (cp.exists()) {
            	// Entries that do not exist on disk are skipped without a line in the report.
            	processPath(new SubProgressMonitor(progress, 100 / classpath.length), data, mvxBasePathStr, fix, cp, classpath);
            }
            if (isCanceled(progress)) {
                return;
            }
        }
  
        
        createFile(file, fileName, data.toString());
        progress.worked(100 / 10);

        m_files.put(fullPath.getAbsolutePath(), fileName);
        m_tempFiles.add(fullPath.getAbsolutePath());

        progress.done();
    }

    /**
     * Appends one block per class path entry: its path, then the class listing, then a blank line.
     */
    private void processPath(IProgressMonitor progress, StringBuffer data, String mvxBasePathStr, String fix, File cp, M3ClassPathEntry[] classPath) {
    	progress.beginTask("Searching " + cp.getAbsolutePath() + "...", 100);
    	data.append(cp.getAbsolutePath()+"\r\n");
    	if (cp.isDirectory()) {
    		progress.subTask("");
    		progress.setTaskName("Searching " + cp.getAbsolutePath() + "...");    		
    		// The base pattern is checked before the fix pattern, so a path matching both is only
    		// summarised.
    		if(cp.getAbsolutePath().indexOf(mvxBasePathStr)>=0){
    			data.append( "*...\r\n");
    		} else if(fix != null && cp.getAbsolutePath().indexOf(fix)>=0) {
    			collectFromPath(cp, "", data, true, progress);    			
    		} else{
    			collectFromPath(cp, "", data, false, progress);    			
    		}
    	} else {
    		// For a file entry, only a jar whose path contains the fix pattern goes on to
    		// collectFromPath; other files get just their path line.
    		if(fix != null){
    			if(cp.getName().endsWith(".jar")){
    				if(cp.getAbsolutePath().indexOf(fix)>=0){
    					collectFromPath(cp, "", data,true, progress);
    				}
    			}
    		}
    	}
    	data.append("\r\n");
    	progress.setTaskName("");
    	progress.done();
    }
    
	private void collectFromPath(File path, String prefix, StringBuffer out, boolean open, IProgressMonitor progress) {
        // listFiles returns null for anything that is not a readable directory, such as a jar
        // file; the whole share of work is then reported at once.
        File[] files = path.listFiles();
        if(files!=null){
        	// Sorting keeps the listing in a stable order between runs.
        	Arrays.sort(files);
        } else {
        	progress.worked(100);
        	return;
        }
        for (int i = 0; i < files.length; i++) {
            progress.subTask("");
            String checkString = null;                
            
            if(files[i].isDirectory()){
            	checkString = files[i].toString();
            }else{
            	checkString = files[i].getName();
            }
            progress.setTaskName("Checking: "+checkString);
            
            if (files[i].isDirectory()) {
                // The prefix grows by one dotted segment per level: a class at com/x/Foo.class
                // below the entry is listed as com.x.Foo.
                collectFromPath(files[i], prefix + files[i].getName() + ".", out, open, progress);
            }
            else if (files[i].getName().endsWith(".class")) {
                getClassVersionString(prefix, out, open, files[i]);
            }
            // Checked after every file, so cancelling stops a deep tree walk quickly.
            if (isCanceled(progress)) {
                return;
            }
            progress.worked(100 / files.length);
        }
    }
    
	private void getClassVersionString(String prefix, StringBuffer out, boolean open, File singleClass) {
		// Drops the six characters of ".class": Foo.class with prefix com.x. becomes com.x.Foo.
		String className = prefix + singleClass.getName().substring(0, singleClass.getName().length() - 6);
		try {
			

			out.append(className);
			// Only in open mode is the class file read; the returned string is appended in
			// parentheses.
			if (open) {
				String version = Xtractor.getStringConstant("version", singleClass.getAbsolutePath());
				out.append(" (" + version + ")");
			}
			out.append("\r\n");
		}
		catch (IOException ioe) {
			LOGGER.error(className + ": " + ioe);
			// The name was already appended, so the line is still ended and the report stays one
			// class per line.
			out.append("\r\n");
		}
		catch (NoClassDefFoundError nce) {
			LOGGER.error(className + ": " + nce);
			out.append("\r\n");
		}
	}
    
    
    /**
     * Writes UTF-8 text into the output directory and registers it for both the archive and
     * deletion; on a write failure nothing is registered, so the archive simply lacks that file.
     */
    private void createFile(File outputDir, String name, String content) {
        String fullPath = new File(outputDir, name).getAbsolutePath();
        try {
            FileUtils.writeStringToFile(new File(fullPath), content, "UTF-8");
            m_files.put(fullPath, name);
            m_tempFiles.add(fullPath);
        }
        catch (IOException e) {
            LOGGER.error("Failed to create " + fullPath, e);
        }
    }
    
    private void getFile(File path, String filename, IProgressMonitor progress) {
        File f = new File(path, filename);
        // A missing file is only logged; it is neither registered nor treated as fatal.
        if (f.exists()) {
            progress.subTask("");
            progress.setTaskName("Retrieving file '" + f.getAbsolutePath() + "'");
            m_files.put(f.getAbsolutePath(), filename);
        }
        else
            LOGGER.error("Failed to get " + f.getAbsolutePath() + "\n");

    }

    /**
     * Returns absolute path to file name for matching entries, an empty map when none match, or
     * null when the directory cannot be listed.
     */
    private Map getFilesInDir(File path, FilenameFilter filter, IProgressMonitor progress) {

        Map logs = null;
        String[] files = path.list(filter);

        if (files != null) {
            logs = new HashMap/* <String, String> */();
            for (int i = 0; i < files.length; i++) {
                File f = new File(path, files[i]);
                progress.subTask("");
                progress.setTaskName("Retrieving file '" + f.getAbsolutePath() + "'");
                logs.put(f.getAbsolutePath(), files[i]);
            }

            return logs;
        }
        return logs;

    }

    private void deleteFiles(List/* <String> */fileNames) {
        for (Iterator iter = fileNames.iterator(); iter.hasNext();) {
            File f = new File((String) iter.next());
            // Files already gone are skipped; a failed delete is logged and the rest are still
            // tried.
            if (f.exists()) {
                try {
                    FileUtils.forceDelete(f);
                }
                catch (IOException e) {
                    LOGGER.error("Could not delete temporary file: " + f, e);
                }
            }
        }
    }
    
    private void selectDirectory() {
        // A non-null starting value gets the loop past its null check so the dialog opens.
        m_destinationPath = "dummy";

        // Repeats the dialog until a chosen path is an existing directory or the dialog is
        // cancelled, which returns null and ends the loop.
        while (null != m_destinationPath && null != new File(m_destinationPath) && !new File(m_destinationPath).isDirectory()) {
            Display.getDefault().syncExec(new Runnable() {

                public void run() {
                    DirectoryDialog directoryDialog = new DirectoryDialog(Display.getDefault().getActiveShell(), 32768);
                    directoryDialog.setFilterPath(WorkspaceUtil.getDialogSetting(this, "destination_path", ""));
                    // Written from the UI thread and read again by the worker after syncExec
                    // returns.
                    m_destinationPath = directoryDialog.open();
                    WorkspaceUtil.putDialogSetting(this, "destination_path", m_destinationPath);
                }
            });
        }
    }

    private boolean isCanceled(IProgressMonitor progress) {
        // A null monitor counts as not cancelled.
        if (progress != null && progress.isCanceled())
            return true;

        return false;
    }

    public boolean isSystem() {
	return false;
    }
    
    public void run(IProgressMonitor progress) {
        collectData(progress);   
    }
    
    public void collectConfigDetails(File outputDir) {
        String fileName = "configDetails.txt";
        String content = ConfigDetailsCollector.getSystemSummary();
        createFile(outputDir, fileName, content);
    }
    
    
    /**
     * Writes linkedFolders.txt with one entry per line; each project header starts with its own
     * newline, so groups are separated by a blank line.
     */
    public void collectLinkedFolders(File tempDir) {
		IWorkspace workspace = ResourcesPlugin.getWorkspace();
		IWorkspaceRoot root = workspace.getRoot();
		IProject[] projects = root.getProjects();
		
		StringBuffer sb = new StringBuffer();
		Collection col = traveseAndFindLinks(projects);
		Iterator iter = col.iterator();
		while (iter.hasNext()) {
			String element = (String) iter.next();
			sb.append(element).append("\n");
		}

		createFile(tempDir, "linkedFolders.txt", sb.toString());
	}
	
	/**
	 * Lists the linked resources of the given projects, each group preceded
	 * by its project path.
	 * 
	 * @param projects
	 * @return project headers and linked resource entries
	 */
	private Collection traveseAndFindLinks(IProject[] projects) {

		// Headers and link entries share one ordered list; a header is added first and removed
		// later if its project has no links.
		Collection folders = new Vector();
		for (int i = 0; i < projects.length; i++) {
			boolean foundAtleastOneLinkedFolder = false;
			IResource[] resources = null;
			try {
				// Only direct children are checked, so linked resources deeper in a project are
				// not reported; members fails for closed projects, which are logged and skipped
				// before any header is added.
				resources = projects[i].members();
				/*
				 * If no symbolic links found in this project, then we remove
				 * this project from the collection.
				 */
				String resHeader = "\n"
						+ projects[i].getFullPath().toOSString(); // New-line
																	// is
																	// added
																	// to
																	// separate
																	// projects.
				folders.add(resHeader);
				for (int k = 0; k < resources.length; k++) {
					IResource res = resources[k];
					if (res.isLinked()) {
						foundAtleastOneLinkedFolder = true;
						StringBuffer sb = new StringBuffer();
						// The status prefix comes first, padded to a fixed width so the paths line
						// up.
						sb.append(validateLink(res));
						sb.append(res.getFullPath().toOSString());
						folders.add(sb.toString());
					}
				}

				if (foundAtleastOneLinkedFolder == false) {
					/*
					 * if there aren't any linked resources for this specific
					 * project, then we remove this project from the
					 * collection.
					 */
					folders.remove(resHeader);
				}
			} catch (CoreException e) {
				LOGGER.error(e);
			}
		}
		return folders;
	}
	
	/**
	 * Checks whether resource location is valid
	 * 
	 * @param res
	 * @return
	 */
	private String validateLink(IResource res) {
		// A link is broken when its location cannot be resolved or the target does not exist on
		// disk; both labels are nine characters wide.
		if (res.getLocation() != null && res.getLocation().toFile().exists())
			return "(ok)     ";
		else
			return "(broken) ";
	}
}
