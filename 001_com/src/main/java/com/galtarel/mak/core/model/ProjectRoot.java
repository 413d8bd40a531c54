package com.galtarel.mak.core.model;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.model.database.DatabaseInterfaceEntityContainer;
import com.galtarel.mak.core.model.datastructure.DataStructureEntityContainer;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.model.language.LanguageEntityContainer;
import com.galtarel.mak.core.model.outinterface.OutInterfaceEntityContainer;
import com.galtarel.mak.core.model.program.ProgramEntityContainer;
import com.galtarel.mak.core.model.viewdefinition.ViewDefinitionEntityContainer;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.properties.storage.ResourcePropertyStore;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.resources.IResourceVisitor;
import org.eclipse.core.resources.IWorkspace;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.QualifiedName;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * The main entry point to the MAK project model.<br>
 * When using this class one must be aware of refreshing or reloading issues.<br>
 * Please see the {@link #refresh()} method.
 *  
 * This root model object ensures the model gives the same responses as the projects in the workspace, by
 * refreshing the model when resource changes occur.
 * 
 */
public final class ProjectRoot extends Observable {
    /**
     * Indicates that this operation was successfull.
     */
    protected static final IStatus                          OK                 = new Status(IStatus.OK,
                                                                                       MAKCorePlugin
                                                                                               .getDefault()
                                                                                               .getBundle()
                                                                                               .getSymbolicName(),
                                                                                       IStatus.OK, "Done", null);

    /**
     * Entity containers keyed by their type name.
     */
    protected static final Map<String, UnconnectedEntityContainer> CONTAINERS         = new HashMap<String, UnconnectedEntityContainer>();

    protected static final Logger                           LOGGER             = Logger.getLogger(ProjectRoot.class);

    /**
     * While true, POST_CHANGE events are dropped entirely. delete() sets it and resets it in a
     * finally block.
     */
    protected static boolean                                deleting           = false;

    /**
     * Stays null if create() failed in the static initializer. getInstance() then throws.
     */
    private static ProjectRoot                              instance;

    /** The list of MAK project type names. Will only get calculated on object creation.*/
    private static final String[]                           TYPENAMES;

    /*
     * <Configuration id, Project instance>
     */
    protected final Map<String, Project> m_configProjects   = new Hashtable<String, Project>();

    static {
        // Containers are registered and TYPENAMES computed before create() runs, so both are
        // already set during the first refresh. A repeated type name replaces the earlier
        // container.
        DatabaseInterfaceEntityContainer dbContainer = new DatabaseInterfaceEntityContainer();
        CONTAINERS.put(dbContainer.getTypeName(), dbContainer);
        DataStructureEntityContainer dsContainer = new DataStructureEntityContainer();
        CONTAINERS.put(dsContainer.getTypeName(), dsContainer);
        FieldHelpEntityContainer fhContainer = new FieldHelpEntityContainer();
        CONTAINERS.put(fhContainer.getTypeName(), fhContainer);
        LanguageEntityContainer langContainer = new LanguageEntityContainer();
        CONTAINERS.put(langContainer.getTypeName(), langContainer);
        OutInterfaceEntityContainer outContainer = new OutInterfaceEntityContainer();
        CONTAINERS.put(outContainer.getTypeName(), outContainer);
        ProgramEntityContainer pgmContainer = new ProgramEntityContainer();
        CONTAINERS.put(pgmContainer.getTypeName(), pgmContainer);
        ViewDefinitionEntityContainer viewContainer = new ViewDefinitionEntityContainer();
        CONTAINERS.put(viewContainer.getTypeName(), viewContainer);
        
        Set<String> c = CONTAINERS.keySet();
        List<String> al = new ArrayList<String>(c);
        Collections.sort(al);//default comparator is used here for sorting strings
        TYPENAMES = al.toArray(new String[al.size()]);
        
        // A failure is logged and swallowed so class loading still succeeds. Every later
        // getInstance() call throws.
        try {
            instance = create();
        }
        catch (MAKException e) {
            String msg = "Error during ProjectRoot initalization.";
            LOGGER.error(msg, e);
            instance = null;
        }
    }

    private ProjectRoot() {
    }

    /**
     * 
     * @return the project structure
     * @throws MAKException If project tree has not been initialised. @see {@link #create}.
     */
    public static ProjectRoot getInstance() throws MAKException {
        if (instance != null) return instance;
        throw new MAKException("MAK project structure has not been initialized");
    }

    /**
     * Creates the project structure.
     * 
     * <b>Dev note:</b> this is the default way to create the project structure, as it will be registered and
     * remain in sync.
     * 
     * @throws MAKException
     */
    private static ProjectRoot create() throws MAKException {
        try {
            final ProjectRoot projectRoot = new ProjectRoot();
            projectRoot.refresh();
            IWorkspace workspace = ResourcesPlugin.getWorkspace();
            // The delta is applied under the same class lock as refresh(), so a full refresh and
            // an incremental update never interleave. Observers are notified outside the lock, and
            // only if setChanged() was called.
            workspace.addResourceChangeListener(new IResourceChangeListener() {

                public void resourceChanged(IResourceChangeEvent event) {
                    if (deleting) {
                        return;
                    }
                    synchronized (ProjectRoot.class) {
                        projectRoot.handle(event);
                    }
                    projectRoot.notifyObservers();
                }
            }, IResourceChangeEvent.POST_CHANGE);
            // PRE_DELETE fires while the project still exists. remove() can then still read its id
            // from the project properties before the project is gone.
            workspace.addResourceChangeListener(new IResourceChangeListener() {
                public void resourceChanged(IResourceChangeEvent event) {
                    IResource resource = event.getResource();
                    if (resource instanceof IProject) {
                        IProject project = (IProject) resource;
                        if (projectRoot.isConfigurationProject(project)) {
                            projectRoot.remove(project);
                        }
                    }
                }
            }, IResourceChangeEvent.PRE_DELETE);
            addProfilerListener(workspace);
            return projectRoot;
        }
        catch (MAKException e) {
            throw new MAKException("Failed to create MAK project structure", e);
        }
    }

    /**
     * Adds an event listener that calls the profiler when a build is started and stopped.
     * @param workspace Eclipse workspace
     */
    private static void addProfilerListener(IWorkspace workspace) {
        //profile build
        final String profilerID = "BUILD";
        // Starts the BUILD profiler timer; the POST_BUILD listener below stops it under the same
        // id.
        workspace.addResourceChangeListener(new IResourceChangeListener() {
            public void resourceChanged(IResourceChangeEvent event) {
                StringBuffer str = new StringBuffer("New build event fired, affected resources:")
                        .append(parseAffectedResources(event.getDelta()));
                Profiler.start(profilerID, str.toString());
            }

            // Only leaf deltas are listed, one line each, e.g. "\n\t\tP1/src/A.java". Leaves
            // without a location or project contribute nothing.
            private String parseAffectedResources(IResourceDelta delta) {
                StringBuffer str = new StringBuffer("");
                if (delta != null) {
                    IResourceDelta[] children = delta.getAffectedChildren();
                    if (children == null || children.length < 1) {
                        str = str.append(getPathFromDelta(delta));
                    } else {
                        for (int i = 0; children != null && i < children.length; i++) {
                            str = str.append(parseAffectedResources(children[i]));
                        }
                    }
                }
                return str.toString();
            }

            private StringBuffer getPathFromDelta(IResourceDelta delta) {
                IResource resource = delta.getResource();
                if (resource != null) {
                    IProject project = resource.getProject();
                    IPath location = resource.getLocation();
                    if (location != null && !location.isEmpty() && project != null) {
                        return
                        new StringBuffer("\n\t\t").append(project.getName()).append("/").append(delta.getProjectRelativePath());
                    }            
                }
                return new StringBuffer("");
            }
        }, IResourceChangeEvent.PRE_BUILD);
        workspace.addResourceChangeListener(new IResourceChangeListener() {
            public void resourceChanged(IResourceChangeEvent event) {
                Profiler.stop(profilerID);
            }
        }, IResourceChangeEvent.POST_BUILD);
    }

    /**
     * Refreshes the model managed by this object.
     * Should typically not be used unless there is a major refresh necessary as the model
     * should automatically get refreshed when underlying resources change.
     * @throws MAKException
     */
    public void refresh() throws MAKException {
        // Visits the whole workspace as if every resource were ADDED. IResourceVisitor may only
        // throw CoreException, so MAKException is wrapped on the way out and unwrapped again
        // below.
        synchronized (ProjectRoot.class) {
            try {
                IWorkspace workspace = ResourcesPlugin.getWorkspace();
                workspace.getRoot().accept(new IResourceVisitor() {

                    public boolean visit(IResource resource) throws CoreException {
                        try {
                            return visitModel(resource, IResourceDelta.ADDED);
                        }
                        catch (MAKException e) {
                            throw new CoreException(createErrorStatus("Error visiting resource " + resource, e));
                        }
                    }
                });
            }
            catch (CoreException e) {
                throw new MAKException("Refreshing workspace failed", e);
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Refreshed project");
        }
        notifyObservers();
    }

    /*
     * Handles an eclipse IResourceChangeEvent so that the changes are reflected in this model.
     */
    void handle(final IResourceChangeEvent event) {
        // Derived resources are skipped but their children are still visited. An error aborts the
        // rest of the delta and is only logged, so the listener never throws.
        try {
            event.getDelta().accept(new IResourceDeltaVisitor() {
                public boolean visit(IResourceDelta delta) throws CoreException {
                    IResource resource = delta.getResource();
                    if (!isDerived(resource)) {
                        try {
                            return visitModel(resource, delta.getKind());
                        }
                        catch (MAKException e) {
                            throw new CoreException(createErrorStatus("Error when handling " + event, e));
                        }
                    }
                    return true;
                }

                private boolean isDerived(IResource resource) {
                    if (resource != null && resource.isDerived()) {
                        return true;
                    }
                    return false;
                }
            });
        }
        catch (CoreException e) {
            LOGGER.error(new StringBuilder("Failed to handle resource change event ").append(event).toString(), e);
        }
    }

    /**
     * Creates an <code>IStatus</code> based on the context in which the failure occured.
     * @param msg The message of the status
     * @param e The contextual exception used to generate the status message
     * @return an error status
     */
    protected IStatus createErrorStatus(String msg, final MAKException e) {
        // Also logs the error, so a caller that logs again reports it twice.
        LOGGER.error(msg, e);
        return new Status(IStatus.ERROR, MAKCorePlugin.getDefault().getPluginName(), IStatus.OK, msg, e);
    }

    /**
     * Processes changes to a resource.
     * @param resource The resource affected
     * @param status IResourceDelta.ADDED, REMOVED or CHANGED
     * @return whether the children of the resource should be visited
     * @throws MAKException
     */
    protected boolean visitModel(IResource resource, int status) throws MAKException {
        // The workspace root has no parent
        if (resource.getParent() == null) {
            visitRoot((IWorkspaceRoot) resource, status);
            return true;
        }
        else {
            boolean visitChildren = false;
            for (Iterator<Project> i = m_configProjects.values().iterator(); i.hasNext();) {
                Project project = i.next();
                // |= instead of || so every project sees the resource even after one has returned
                // true.
                visitChildren |= project.visitModel(resource, status);
            }
            return visitChildren;
        }
    }

    /**
     * Goes through each configuration project and determines if it is a valid MAK project It also sets up the MAK
     * model and notifies observers if any change occurs in the function. In this method we call application specific
     * functions to interpret different changes to the current model.
     * @param root
     * @param status
     */

    private void visitRoot(IWorkspaceRoot root, int status) {
        // A failure on one configuration project is logged and the remaining projects are still
        // processed.
        List<IProject> projects = Arrays.asList(root.getProjects());
        for (Iterator<IProject> i = filterCfgProjects(projects).iterator(); i.hasNext();) {
            IProject project = i.next();
            try {
                visitConfigurationProject(project, status);
            }
            catch (MAKException e) {
                LOGGER.error("Failed to initialize project " + project.getName(), e);
            }
        }
    }

    /**
     * Goes through the workspace projects to determine which are configuration projects.
     * @param aProjects
     * @return the configuration projects
     */
    private List<IProject> filterCfgProjects(List<IProject> aProjects) {
        List<IProject> result = new ArrayList<IProject>();
        for (Iterator<IProject> i = aProjects.iterator(); i.hasNext();) {
            IProject workspaceProject = i.next();
            if (isConfigurationProject(workspaceProject)) {
                result.add(workspaceProject);
            }
        }
        return result;
    }

    /**
     * Obtains the configuration properties for the configuration project and register the MAK project
     * @param project
     * @return true if the project is a configuration project
     */
    boolean isConfigurationProject(IProject project) {
        if (project != null && project.exists()) {
            if (isLoaded(project)) {
                return true;
            }
            if (isRegisteredProject(project)) {
                return true;
            }
            ConfigurationProperties cp = getConfigurationProperties(project);
            if (cp.getClassPath().length() > 0) {
                Projects.register(project.getName(), cp.getId());
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether the name of the project is stored as a persistent property of the workspace root.
     */
    private boolean isRegisteredProject(IProject project) {
        try {
            if (project == null)
                return false;
            final IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
            // The registry key is (bundle symbolic name, project name). Any non-null value counts
            // as registered.
            if (wsRoot.getPersistentProperty(new QualifiedName(
                    MAKCorePlugin.getDefault().getBundle().getSymbolicName(), project.getName())) != null) return true;
            return false;
        }
        catch (CoreException e) {
            LOGGER.error("Failed to lookup project " + project, e);
            return false;
        }
    }

    /**
     * Checks if the configurationProject is already loaded
     * 
     * @return if the project has already been loaded
     */
    private boolean isLoaded(IProject configurationProject) {
        Iterator<Project> i = m_configProjects.values().iterator();
        while (i.hasNext()) {
            IProject cfgProject = i.next().getConfigurationProject();
            if (cfgProject.equals(configurationProject)) return true;
        }
        return false;
    }

    /**
     * Loads the configuration properties of the project if it is open.
     * @param project
     * @return the configuration properties
     */
    private ConfigurationProperties getConfigurationProperties(IProject project) {
        ConfigurationProperties result = new ConfigurationProperties();
        if (project.isOpen()) {
            result.load(new ResourcePropertyStore(project));
        }
        return result;
    }

    /**
     * Used to indicate that this observable object has been changed. The observers will be notified on the next
     * call on notifyObservers method.
     */
    @Override
    public void setChanged() {
        super.setChanged();
    }

    /**
     * Handling of a change made to the resources this class represents
     * @param configurationProject
     * @param status
     * @throws MAKException
     */
    private void visitConfigurationProject(IProject configurationProject, int status) throws MAKException {
        // A project not yet loaded is added whatever the delta kind. REMOVED and CHANGED only act
        // on loaded projects.
        if (!isLoaded(configurationProject)) {
            initProjectNode(configurationProject);
        }
        else if (status == IResourceDelta.REMOVED && isLoaded(configurationProject)) {
            String id = getConfigurationProperties(configurationProject).getId();
            m_configProjects.remove(id);
            Projects.unregister(configurationProject.getName());
            setChanged();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Removed project for configuration project " + id);
            }
        }
        // a changed configuration project is re-initialized
        else if (status == IResourceDelta.CHANGED && isLoaded(configurationProject)) {
            if (configurationProject.isOpen()) {
                final String id = getConfigurationProperties(configurationProject).getId();
                Project project = getProject(id);
                // getProject throws if the id read now no longer matches a loaded project.
                // visitRoot logs this.
                project.init();
            }
            setChanged();
        }
    }

    /**
     * Adds a project node for the configuration project
     * @param configurationProject
     */
    private void initProjectNode(IProject configurationProject) {
        Project project = new Project(this, configurationProject);
        // A project whose id cannot be resolved is logged and not kept.
        String id = getId(configurationProject);
        if (id != null) {
            m_configProjects.put(id, project);
            setChanged();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Added project for configuration project " + id);
            }
        }
        else {
            LOGGER.error("Failed to handle cfg project " + configurationProject);
        }
    }

    /**
     * Gets the configuration id from the properties of an open project, or from the registry for a closed one.
     * @param configurationProject
     * @return the configuration id
     */
    private String getId(IProject configurationProject) {
        // A closed project's properties are unreadable, so its id comes from the name registry.
        if (configurationProject.isOpen()) {
            return getConfigurationProperties(configurationProject).getId();
        }
        else {
            return Projects.getRegistered(configurationProject.getName());
        }
    }

    /**
     * Check closed or open projects
     * @return true if there are projects in m_configProjects.
     */
    public boolean hasProjects() {
        if (m_configProjects.size() > 0) { return true; }
        return false;
    }

    /**
     * Returns a complete list of projects.
     * @return all projects
     */
    public List<Project> getProjects() {
        return getProjects(true);
    }

    /**
     * @param includeClosedProjects Whether or not also closed ones should be returned.
     * @return the projects
     */
    public List<Project> getProjects(boolean includeClosedProjects) {
        List<Project> projects = new ArrayList<Project>();
        // Holds the Hashtable's own lock while iterating. The caller gets a new list, not a live
        // view.
        synchronized (m_configProjects) {
            for (Iterator<Project> i = m_configProjects.values().iterator(); i.hasNext();) {
                Project project = i.next();
                if (!includeClosedProjects && !project.isOpen()) {
                    continue;
                }
                projects.add(project);
            }
        }
        return projects;
    }

    /**
     * Looks up a specific project by its configuration id
     * @param id
     * @return the project
     * @throws MAKException If no project matches the id
     */
    public Project getProject(String id) throws MAKException {
        synchronized (m_configProjects) {
            Project result = m_configProjects.get(id);
            if (result != null) return result;
        }
        throw new MAKException("Could not find a project matching \"" + id + "\"");
    }

    /**
     * Delete MAK projects.
     * @param aProjects
     * @param monitor
     */
    public void delete(final Project[] aProjects, IProgressMonitor monitor) {
        // The map lock is held for the whole deletion. Each project gets 1000 progress units, e.g.
        // 3 projects give a task of 3000.
        synchronized (m_configProjects) {
            deleting = true;
            int scale = 1000;
            monitor.beginTask("Deleting project(s)", aProjects.length * scale);
            try {
                for (int i = 0; i < aProjects.length; i++) {
                    Project project = aProjects[i];
                    String id = project.getProjectId();
                    // A project with an id leaves the map before deletion, so it stays out even if
                    // delete() fails. A project without an id is removed by name only after a
                    // successful delete.
                    if (id != null) {
                        m_configProjects.remove(id);
                    }
                    try {
                        project.delete(new SubProgressMonitor(monitor, scale));
                        if (id == null) {
                            remove(project.getName());
                        }
                        setChanged();
                    }
                    catch (MAKException e) {
                        LOGGER.error(new StringBuilder("Failed to delete MAK project ").append(project.getName()).toString(), e);
                    }
                }
            }
            finally {
                // Runs even on failure, so change events are accepted again and observers always
                // hear of it.
                deleting = false;
                monitor.done();
                notifyObservers();
            }
        }
    }

    /**
     * Unregister any project with aName from an internal cache.
     * @param aName
     */
    private void remove(String aName) {
        // Removes only the first project with that name. The loop ends right after the removal, so
        // the iterator is not used after the map changes.
        for (Iterator iterator = m_configProjects.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry<String, Project> entry = (Map.Entry) iterator.next();
            if (entry.getValue().getName().equals(aName)) {
                m_configProjects.remove(entry.getKey());
                break;
            }
        }
    }

    /**
     * @param aType Container name to get.
     * @return Container instance
     * @throws MAKException If container type doesn't exist
     */
    static UnconnectedEntityContainer getUnconnectedEntityContainer(String aType) throws MAKException {
        UnconnectedEntityContainer container = (UnconnectedEntityContainer) CONTAINERS.get(aType);
        if (container == null) {
            // Unknown type names fail here instead of returning null.
            throw new MAKException("Did not find an entity container for type \"" + aType + "\"");
        }
        return container;
    }

    /**
     * Get sorted list of known MAK project types.
     * @return A sorted list of type names
     */
    public static String[] getTypeNames() {
        // Every call returns the same shared array instance.
        return TYPENAMES;
    }

    /**
     * Remove a project that is about to be deleted.
     * @param aCfgProject Should be a configuration project.
     */
    public void remove(IProject aCfgProject) {
        // getId must run before unregister, because a closed project's id is read from the
        // registry.
        m_configProjects.remove(getId(aCfgProject));
        Projects.unregister(aCfgProject.getName());
        setChanged();
        notifyObservers();
    }

}
