package com.galtarel.mak.ui.views.debug;

import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.properties.storage.ResourcePropertyStore;
import com.galtarel.mak.ui.MAKUIPlugin;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.debug.core.model.IDisconnect;
import org.eclipse.debug.internal.ui.DebugUIPlugin;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IRuntimeClasspathEntry;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Class to handle the remote debug launch for an incoming debug request.
 */
public final class DebugUtil implements Runnable {
    /**
     * Name of the launch configuration used for the remote debug launch.
     */
    public static final String MVX_WORKING_CONFIG = "M3BE Remote Debug Working Copy";

    /**
     * Shared by all instances and by the static helpers.
     */
    private static final Logger LOGGER = Logger.getLogger(DebugUtil.class);

    /**
     * Set by run() after a successful launch and cleared only by disconnect(). isDebugPortBusy()
     * reads it, so only one launch that can still disconnect is allowed at a time.
     */
    private static ILaunch currentLaunch;

    /**
     * When null or not a Java project, no local projects are added to the source path list.
     */
    private static IProject debugProject; // The project to debug

    private DebugRequest m_debugRequest;

    /**
     * The lines reported back to the requester for this request. They are cleared before each
     * rebuild of the source paths.
     */
    private List m_mvxList = new ArrayList();

    private IPath m_rootPath;

    /**
     * The debug server's own listening port. It is used here only in the busy message.
     */
    private int m_localPort;

    /**
     * Ctor.
     * @param debugRequest the debug request
     * @param rootPath root path
     * @param localPort local host port
     */
    public DebugUtil(DebugRequest debugRequest, IPath rootPath, int localPort) {
        m_debugRequest = debugRequest;
        m_rootPath = rootPath;
        m_localPort = localPort;

        m_mvxList = new ArrayList();
    }

    /**
     * Method to start the Java debugger
     * @param debugRequest the debug request
     * @param rootPath root path
     * @param localPort local host port
     * @return true if debugger launched
     */
    public static boolean startDebugger(DebugRequest debugRequest, IPath rootPath, int localPort) {
        // This always returns true because the launch is only queued. Failures are reported later
        // through the request on the UI thread.
        DebugUtil debugUtil = new DebugUtil(debugRequest, rootPath, localPort);

        // need to run the debug launch from the SWT thread
        Display display = DebugUIPlugin.getStandardDisplay();

        // asyncExec does not wait. From here on, run() owns sending the footer and closing
        // m_debugRequest.
        display.asyncExec(debugUtil);
        return true;
    }

    /**
     * If there is a current launch, the method disconnects the debugger from the remote debugger
     * @throws MAKException if failed to disconnects
     */
    static void disconnect() throws MAKException {
        IDisconnect ds = null;

        // if there is a current launch and it has support for disconnect
        if (currentLaunch != null && currentLaunch instanceof IDisconnect) {
            try {
                ds = (IDisconnect) currentLaunch;
                if (ds.canDisconnect()) {
                    ds.disconnect();
                }
            } catch (DebugException e) {
                String msg = "Failed to disconnect from debug subsystem";
                LOGGER.error(msg, e);
                // The wrapped cause is the DebugException's cause, not the exception itself.
                // currentLaunch stays set when disconnecting fails.
                throw new MAKException(msg, e.getCause());
            }

            // Cleared so that a later request is no longer reported as busy.
            currentLaunch = null;
        }
    }

    /**
     * Method to check if there is an Eclipse debug perspective active
     * @return true if an active workbench window
     */
    private boolean isDebugWorkbenchWindowOpened() {
        // get active workbench window
        IWorkbenchWindow workbenchWindow = DebugUIPlugin.getActiveWorkbenchWindow();
        // The request is answered and closed here, so run() only has to return.
        if (workbenchWindow == null) {
            String msg = "Open Debug perspective before launching M3 debugger.";
            LOGGER.error(msg);
            m_debugRequest.sendMessage(msg);
            m_debugRequest.sendResultFooter();
            m_debugRequest.close();
            return false;
        }

        return true;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    public void run() {
        LOGGER.debug("Make debug launch from SWT thread");

        // Every failure path below sends the footer and closes the request. On the success path,
        // checkMovexDbLaunchHook does this.
        if (!isDebugWorkbenchWindowOpened()) {
            return;
        }

        // launch configuration to be launched
        ILaunchConfiguration launchConfiguration = getLaunchConfiguration(MVX_WORKING_CONFIG);
        if (launchConfiguration == null) {
            LOGGER.error("Can not get " + MVX_WORKING_CONFIG + " launch configuration.");
            m_debugRequest.sendMessage("Error: " + MVX_WORKING_CONFIG + " not found.");
            m_debugRequest.sendResultFooter();
            m_debugRequest.close();
            return;
        }

        try {
            if (launchConfiguration.supportsMode("debug")) {
                // A previous launch that can still disconnect blocks a new one until stopServer()
                // disconnects it.
                if (isDebugPortBusy()) {
                    String msg = "Debug port '" + m_localPort + "' is busy with another connection.";
                    LOGGER.warn(msg);
                    m_debugRequest.sendMessage(msg);
                    m_debugRequest.sendResultFooter();
                    m_debugRequest.close();
                    return;
                }

                // re-write classpath (source paths are used for the debug launch)
                checkMovexDbLaunchHook(launchConfiguration);

                // buildAndLaunch builds the workspace before launching in debug mode. The
                // resulting launch becomes the busy marker.
                currentLaunch = DebugUITools.buildAndLaunch(launchConfiguration, "debug", new NullProgressMonitor());
            } else {
                LOGGER.error("M3 Remote Debug Working copy launch profile does not support debug.");
                m_debugRequest.sendMessage("Error: M3 Remote Debug Working copy launch profile does not support debug.");
                m_debugRequest.sendResultFooter();
                m_debugRequest.close();
            }
        } catch (CoreException e) {
            String msg = "M3 launch configuration failed";
            LOGGER.error(msg, e);
            m_debugRequest.sendMessage("Error: " + MVX_WORKING_CONFIG + " not found");
            m_debugRequest.sendResultFooter();
            m_debugRequest.close();

            // An error dialog is shown as well as the reply. This is allowed because run()
            // executes on the UI thread.
            MAKUIPlugin.getDefault().showError(
                    PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), msg, e);
        }
    }

    /**
     * Update the connect parameters and source paths of the launch configuration according to the request
     * and send the resulting paths back.
     * @param launchConfiguration the launch configuration
     */
    private void checkMovexDbLaunchHook(ILaunchConfiguration launchConfiguration) {
        // getAttribute returns the given default when the attribute is absent, so a null result
        // means there is no connect map.
        Map connectMap = null;

        m_debugRequest.sendMessage("Debug launch message processing starts");

        LOGGER.debug("CheckMovexDbLaunchHook fix current launch params according to request");

        try {
            connectMap = launchConfiguration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_CONNECT_MAP, connectMap);
        }
        catch (CoreException e) {
            LOGGER.error("checkMovexDbLaunchHook, get launch configuration attributes failed", e);
        }

        if (connectMap == null) {
            LOGGER.error("checkMovexDbLaunchHook, no connect map found");
            return;
        }

        // The standard socket-attach connector reads these "port" and "hostname" keys. Both values
        // come from the request.
        connectMap.put("port", m_debugRequest.getDebugPort());
        connectMap.put("hostname", m_debugRequest.getAddress());

        List sourcePaths = null;

        try {
            // Defaults to an empty list when the attribute is absent, so null here means only that
            // reading failed.
            sourcePaths = launchConfiguration.getAttribute(
                    IJavaLaunchConfigurationConstants.ATTR_SOURCE_PATH, new ArrayList());
        }
        catch (CoreException e) {
            LOGGER.error("Get working copy source path list failed", e);
        }

        if (sourcePaths != null) {
            // The list is rebuilt from scratch: local projects first, then the class paths from
            // the request.
            sourcePaths.clear();
            m_mvxList.clear(); // clear the list that is sent back to Studio

            // add the root path of the working copy as the default path
            m_debugRequest.addPathIntoHash(m_rootPath.toString());

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Add path to map: '" + m_rootPath + "'");
            }

            // An archive root adds no source paths. Only a note is reported, e.g. "Preserve
            // path(B): C:\mvx\lib.jar".
            if (!(m_rootPath.toString().endsWith(".jar") || m_rootPath.toString().endsWith(".zip"))) {
                buildLaunchProfileList(sourcePaths, m_rootPath);
            } else {
                m_mvxList.add("Preserve path(B): " + m_rootPath);
            }
        }

        // send the results back to Studio, the paths that has been modified
        m_debugRequest.sendResults(m_mvxList);
        m_debugRequest.sendMessage("Debug launch done.");
        m_debugRequest.sendResultFooter();
        m_debugRequest.close();
    }

    /**
     * Check if there is a current debug connection that can still be disconnected
     * @return true if debugPort in use
     */
    private boolean isDebugPortBusy() {
        // This reports only whether the current launch can still disconnect. It does not check
        // whether a port is bound.
        boolean busy = false;
        IDisconnect ds = null;

        // if there is a current launch and it has support for disconnect
        if (currentLaunch != null && currentLaunch instanceof IDisconnect) {
            ds = (IDisconnect) currentLaunch;
            if (ds.canDisconnect()) {
                busy = true;
            }
        }

        return busy;
    }

    /**
     * Build the path list that is included in the launch profile and add it to the launch profile
     * @param sourcePaths the source paths
     * @param mvxRoot the mvx root path
     */
    private void buildLaunchProfileList(List sourcePaths, IPath mvxRoot) {
        // Local projects go in first, so they precede the request's class paths in the list.
        addProjectsToLaunchProfile(sourcePaths);

        // These are the paths already registered with the request. An empty result leaves only the
        // local projects.
        String[] classPaths = m_debugRequest.processSourcePath(mvxRoot.toString());
        if (classPaths.length == 0) {
            return;
        }

        // classpaths already in hash map, let's add them to the launch profile
        for (int i = 0; i < classPaths.length; i++) {
            String path = classPaths[i];
            // "." entries are skipped.
            if (!path.equals(".")) {
                IPath mvxPath = new Path(path);

                // create a classpath entry from an archive (e.g. "C:\mon\mvx_jar.jar")
                IRuntimeClasspathEntry classpathEntry = JavaRuntime.newArchiveRuntimeClasspathEntry(mvxPath);

                try {
                    String sourceMemento = classpathEntry.getMemento();
                    IResource resource = classpathEntry.getResource();
                    // if the resource is null or it is in an opened project
                    if (resource == null || resource.getProject().isOpen()) {
                        sourcePaths.add(sourceMemento);

                        // The number is the list size after the add. For example, after two local
                        // projects the first request path shows as (3).
                        m_mvxList.add("Modified path (" + sourcePaths.size() + "): " + path);

                        if (LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Add new path on " + sourcePaths.size() + " '" + path + "'");
                        }
                    }
                }
                catch (CoreException e) {
                    // A failing path does not stop the remaining paths.
                    LOGGER.warn("Failed to add '" + path + "'.");
                }
            }
        }
    }

    /**
     * Method to add the local project and its dependent projects to the launch profile.
     * This is needed to ensure that the local project's class files are found.
     * @param sourcePaths the source paths
     */
    private void addProjectsToLaunchProfile(List sourcePaths) {
        try {
            IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
            // Returns without adding anything when no debug project is set or it lacks the Java
            // nature.
            if (!isValidJavaProject(debugProject)) {
                return;
            }

            IProject currentProject = debugProject;
            // Walks a chain of required projects. It stops at a configuration project, or at a
            // project with zero or several required projects. Example: A requires B, and B
            // requires C and D, so A and B are added and the walk stops.
            while (currentProject != null && !isConfigurationProject(currentProject)) {
                IJavaProject javaProject = JavaCore.create(currentProject);
                addToLaunchProfile(javaProject, currentProject.getName(), sourcePaths);

                // follow the required project only if there is exactly one
                String[] projectNames = javaProject.getRequiredProjectNames();
                if (projectNames.length == 1) {
                    currentProject = workspaceRoot.getProject(projectNames[0]);
                }
                else {
                    currentProject = null;
                }
            }
        }
        catch (CoreException e) {
            // A failure ends the walk. Projects already added stay in the list.
            LOGGER.error("Failed to add classpath entry for the local java project.", e);
        }
    }

    /**
     * Is this IProject a valid Java project, i.e. does it have the Java nature?
     * @param project the project
     * @return true if valid
     */
    private boolean isValidJavaProject(IProject project) {
        if (project != null) {
            try {
                // This is the Java nature ID, the same value as JavaCore.NATURE_ID.
                return project.hasNature("org.eclipse.jdt.core.javanature");
            }
            catch (CoreException e) {
                LOGGER.error("Failed to lookup if project was type Java or Simple", e);
            }
        }

        // Also returns false when the nature lookup throws, e.g. for a closed project.
        return false;
    }

    /**
     * Verify this project's configuration settings. If it has a name, then it is a configuration
     * project and is not added to the launch profile.
     * @param project the project
     * @return true if it is a configuration project
     */
    private boolean isConfigurationProject(IProject project) {
        ConfigurationProperties props = new ConfigurationProperties();
        props.load(new ResourcePropertyStore(project));

        // Any non-empty configured name marks a configuration project, which ends the project
        // walk.
        if (props.getName().length() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Add the specified java projects to the launch profile configuration
     * @param javaProject the Java project
     * @param name name of the java project
     * @param sourcePaths the current launch paths
     */
    private void addToLaunchProfile(IJavaProject javaProject, String name, List sourcePaths) throws CoreException {
        IRuntimeClasspathEntry classpathEntry = JavaRuntime.newProjectRuntimeClasspathEntry(javaProject);
        // A null entry is skipped without a report line.
        if (classpathEntry != null) {
            sourcePaths.add(classpathEntry.getMemento());

            m_mvxList.add("Local project path (" + sourcePaths.size() + "): " + name);

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Add new path on " + sourcePaths.size() + " '" + name + "'");
            }
        }
    }

    /**
     * Get the specified launch configuration to be launched
     * @param configurationName the name of the launch configuration
     * @return the launch configuration, or null if not found
     */
    public static ILaunchConfiguration getLaunchConfiguration(String configurationName) {
        // The first configuration whose name matches exactly is used. The result is null when
        // there is no match or listing fails.
        ILaunchConfiguration selectedConfiguration = null;

        try {
            ILaunchManager launchManager = DebugPlugin.getDefault().getLaunchManager();
            ILaunchConfiguration[] launchConfigurations = launchManager.getLaunchConfigurations();

            for (int i = 0; i < launchConfigurations.length; i++) {
                ILaunchConfiguration launchConfiguration = launchConfigurations[i];
                if (launchConfiguration.getName().equals(configurationName)) {
                    selectedConfiguration = launchConfiguration;
                    break;
                }
            }
        }
        catch (CoreException e) {
            LOGGER.error("Error getting launch configurations.", e);
        }

        return selectedConfiguration;
    }

    /**
     * Set the current debug project
     * @param project the debug project
     */
    public static void setDebugProject(IProject project) {
        // Static, so it applies to every later debug request until it is set again.
        debugProject = project;
    }
}
