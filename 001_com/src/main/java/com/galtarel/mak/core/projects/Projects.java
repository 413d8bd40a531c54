/*
 * Central static helper that maps between Eclipse workspace projects and MAK model objects. It
 * keeps a fixed registry of two project types, each with its factory. Project names are built by
 * joining parts with underscores: environment, then configuration, then component. Environment
 * projects are found by scanning every workspace project and reading its stored environment
 * properties. A MAK Project is found for an Eclipse project by reading property stores on that
 * project and resolving the stored id through the ProjectRoot singleton. Small string values can
 * also be kept as persistent properties on the workspace root, keyed under the plugin's bundle
 * name.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.EntityContainer;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.properties.storage.EnvironmentPropertyStore;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.core.properties.storage.ResourcePropertyStore;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.QualifiedName;

public final class Projects {
    private static final Logger LOGGER = Logger.getLogger(Projects.class);

    public static final ProjectType SIMPLE = new ProjectType("Simple");
    public static final ProjectType JAVA = new ProjectType("Java");

    /**
     * Returned as is by getTypes, with JAVA listed before SIMPLE.
     */
    private static final ProjectType[] TYPES = {JAVA, SIMPLE};
    /**
     * ProjectType does not override equals or hashCode, so this map finds a factory only when
     * given the exact constant instance used as key here; getFactory(Project) instead matches by
     * type name.
     */
    private static final Map<ProjectType, ProjectFactory> FACTORIES = new HashMap<ProjectType, ProjectFactory>();

    static {
        FACTORIES.put(SIMPLE, new SimpleProjectFactory());
        FACTORIES.put(JAVA, new JavaProjectFactory());
    }

    /**
     * Disabled.
     */
    private Projects() {
    }

    public static ProjectType[] getTypes() {
        return TYPES;
    }

    /**
     * Lookup is by instance identity, so only SIMPLE or JAVA succeed; any other instance, even one
     * with the same name, raises IllegalArgumentException.
     */
    public static ProjectFactory getFactory(ProjectType projectType) {
        ProjectFactory result = FACTORIES.get(projectType);
        if (result == null) {
            throw new IllegalArgumentException(new StringBuilder("Type \"").append(projectType.toString())
                    .append("\" is not supported.").toString());
        }
        return result;
    }

    /**
     * Matches the stored type by its name string through isType, so a ProjectType read from the
     * project's properties need not be one of the constants. The two registered names differ, so
     * at most one entry can match, whatever order the HashMap iterates in.
     */
    public static ProjectFactory getFactory(Project configProject) {
        ProjectType type = configProject.getProperties().getProjectType();
        Iterator<Map.Entry<ProjectType, ProjectFactory>> i = FACTORIES.entrySet().iterator();
        while (i.hasNext()) {
            Map.Entry<ProjectType, ProjectFactory> entry = i.next();
            ProjectType projectType = entry.getKey();
            if (projectType.isType(type)) {
                return entry.getValue();
            }
        }
        throw new IllegalArgumentException(new StringBuilder("Type \"").append(type).append("\" is not supported.")
                .toString());
    }

    public static String getEnvironmentProjectName(MovexSystem movexSystem) {
        return getEnvironmentProjectName(movexSystem.getServerAddress(), movexSystem.getServerPort());
    }

    /**
     * The address is upper-cased and joined to the port, e.g. "srv" and 1234 give "SRV_1234".
     */
    public static String getEnvironmentProjectName(String serverAddress, int serverPort) {
        StringBuffer namebuilder = new StringBuffer(serverAddress.toUpperCase());
        namebuilder.append('_').append(serverPort);
        return namebuilder.toString();
    }

    public static List<IProject> getEnvironmentProjects() {
        List<IProject> projectList = new ArrayList<IProject>();
        IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
        IProject[] projects = workspaceRoot.getProjects();
        for (int i = 0; i < projects.length; i++) {
            if (isEnvironmentProject(projects[i])) {
                projectList.add(projects[i]);
            }
        }
        return projectList;
    }

    public static IProject getEnvironmentProject(EntityContainer container) {
        return getEnvironmentProject(container.getComponent());
    }

    public static IProject getEnvironmentProject(Component component) {
        return getEnvironmentProject(component.getProject());
    }

    public static IProject getEnvironmentProject(Project project) {
        return getEnvironmentProject(project.getMovexSystem());
    }

    public static IProject getEnvironmentProject(MovexSystem movexSystem) {
        String id = getEnvironmentProjectId(movexSystem);
        return getEnvironmentProjectFromId(id);
    }

    /**
     * This id keeps the address's original case and uses ';' instead of '_', e.g. "srv;1234". It
     * is compared case-insensitively in getEnvironmentProjectFromId.
     */
    private static String getEnvironmentProjectId(MovexSystem movexSystem) {
        StringBuffer namebuilder = new StringBuffer(movexSystem.getServerAddress());
        namebuilder.append(';').append(movexSystem.getServerPort());
        return namebuilder.toString();
    }

    public static Project getMakProject(String projectId) throws MAKException {
        return ProjectRoot.getInstance().getProject(projectId);
    }

    public static String getConfigurationProjectName(MovexSystem movexSystem) {
        return getConfigurationProjectName(movexSystem, getEnvironmentProjectName(movexSystem));
    }

    public static String getConfigurationProjectName(MovexSystem movexSystem, String environmentName) {
        return getConfigurationProjectName(getEnvironmentProjectName(movexSystem),
                movexSystem.getConfigurationProperties().getName());
    }

    public static String getComponentProjectName(String configurationProjectName, String componentName) {
        StringBuffer result = new StringBuffer(configurationProjectName);
        result.append('_').append(componentName);
        return result.toString();
    }

    /**
     * Example: "SRV_1234" and configuration "Dev" give "SRV_1234_Dev"; getComponentProjectName
     * then adds the component, e.g. "SRV_1234_Dev_Core".
     */
    public static String getConfigurationProjectName(String environmentProjectName, String configurationName) {
        StringBuffer namebuilder = new StringBuffer(environmentProjectName);
        namebuilder.append('_').append(configurationName);
        return namebuilder.toString();
    }

    public static IProject getComponentProject(Component component) {
        return getComponentProject(component.getProject(), component.getName());
    }

    /**
     * The name is the MAK project's name plus "_" plus the component name.
     * IWorkspaceRoot.getProject returns a handle even when no such project exists, so callers must
     * check exists().
     */
    public static IProject getComponentProject(Project project, String componentName) {
        return getProject(new StringBuilder(String.valueOf(project.getName())).append("_").append(componentName)
                .toString());
    }

    /**
     * The name comes from the component properties stored on the project, not from the project's
     * own name.
     */
    public static String getComponentName(IProject componentProject) {
        ComponentProperties cp = new ComponentProperties();
        cp.load(new ResourcePropertyStore(componentProject));
        return cp.getName();
    }

    public static IProject getProject(String name) {
        return ResourcesPlugin.getWorkspace().getRoot().getProject(name);
    }

    public static MovexSystem getMovexSystem(IProject project) throws MAKException {
        return getProject(project).getMovexSystem();
    }

    /**
     * A project counts as an environment project only when its environment store holds a non-empty
     * server address.
     */
    private static boolean isEnvironmentProject(IProject project) {
        EnvironmentProperties ep = new EnvironmentProperties();
        ep.load(new EnvironmentPropertyStore(project));
        if ((ep.getServerAddress() == null) || (ep.getServerAddress().length() <= 0)) {
            return false;
        }
        return true;
    }

    public static final class ProjectType {
        private final String m_type;

        ProjectType(String type) {
            m_type = type;
        }

        /**
         * Compares by name string only, so separate instances with equal names match.
         */
        boolean isType(ProjectType type) {
            return m_type.equals(type.toString());
        }

        @Override
        public String toString() {
            return m_type;
        }
    }

    /**
     * Returs the corresponding Eclipse environment project for the supplied MAK environmentId.
     * @param environmentId MAK environment ID.
     * @return the corresponding Eclipse environment project for the supplied MAK environmentId. null if no project with
     *         the supplied ID was found.
     */
    public static IProject getEnvironmentProjectFromId(String environmentId) {
        // Linear scan that loads the environment properties of every workspace project. The first
        // project whose id equals the given id, ignoring case, is returned.
        IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
        for (int i = 0; i < projects.length; i++) {
            IProject project = projects[i];
            EnvironmentProperties ep = new EnvironmentProperties();
            ep.load(new EnvironmentPropertyStore(project));
            if (ep.getId().equalsIgnoreCase(environmentId)) {
                return project;
            }
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(new StringBuilder("Could not find an environment project with ID=\"").append(environmentId)
                    .append("\"").toString());
        }
        return null;
    }

    /**
     * Register a preference.
     * @param key Preference key.
     * @param value Preference value.
     */
    public static void register(String key, String value) {
        // The value is stored on the workspace root under a QualifiedName of the plugin's bundle
        // symbolic name and the key. A CoreException is only logged, so callers get no signal of
        // failure.
        try {
            IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
            wsRoot.setPersistentProperty(new QualifiedName(MAKCorePlugin.getDefault().getBundle().getSymbolicName(),
                    key), value);
        } catch (CoreException e) {
            LOGGER.error(new StringBuilder("Failed to register ").append(key).append(" - ").append(value).toString(), e);
        }

    }

    /**
     * Removes a preference specified by key.
     * @param key Key to unregister.
     */
    public static void unregister(String key) {
        try {
            IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
            // Setting the persistent property to null removes it.
            wsRoot.setPersistentProperty(new QualifiedName(MAKCorePlugin.getDefault().getBundle().getSymbolicName(),
                    key), null);
        } catch (CoreException e) {
            LOGGER.error("Failed to unregister project", e);
        }
    }

    /**
     * Fetches a registered preference specified by <code>key</code>.
     * @param key Key to fetch.
     * @return Registered value or null if none exists.
     */
    public static String getRegistered(String key) {
        try {
            IWorkspaceRoot wsRoot = ResourcesPlugin.getWorkspace().getRoot();
            // Returns null both when the key is absent and when the lookup fails; the failure is
            // only logged.
            return wsRoot.getPersistentProperty(new QualifiedName(MAKCorePlugin.getDefault().getBundle()
                    .getSymbolicName(), key));
        } catch (CoreException e) {
            LOGGER.error("Failed to lookup project", e);
        }
        return null;
    }

    /**
     * Returs the corresponding MAK project given a file in an Eclipse project.
     * @param file a file in an Eclipse project.
     * @return the corresponding MAK project belonging to the project of the specified file.
     * @throws MAKException if no project could be found,
     */
    public static Project getProject(IFile file) throws MAKException {
        try {
            // Delegates to getProject(IProject) and wraps any MAKException with the file in the
            // message.
            IProject iProject = file.getProject();

            return getProject(iProject);
        } catch (MAKException e) {
            throw new MAKException(new StringBuilder("Failed to lookup MAK project from resource ").append(file)
                    .toString(), e);
        }
    }

    /**
     * Returs the corresponding MAK project given an Eclipse project.
     * @param resourceProject an Eclipse project.
     * @return the corresponding MAK project belonging to the specified Eclipse project.
     * @throws MAKException if no project could be found,
     */
    public static Project getProject(IProject resourceProject) throws MAKException {
        try {
            Project project = null;

            // One store is read twice: first as component properties, then as configuration
            // properties. A component project's configuration id is tried before the project's own
            // configuration id, and an id that is empty or resolves to null falls through to the
            // next step.
            PropertyStore storage = new ResourcePropertyStore(resourceProject);

            ComponentProperties component = new ComponentProperties();
            component.load(storage);
            String componentConfigId = component.getConfigurationId();
            if ((componentConfigId != null) && (componentConfigId.length() > 0)) {
                project = ProjectRoot.getInstance().getProject(componentConfigId);
                if (project != null) {
                    return project;
                }
            }

            ConfigurationProperties configuration = new ConfigurationProperties();
            configuration.load(storage);
            String configConfigId = configuration.getId();
            if ((configConfigId != null) && (configConfigId.length() > 0)) {
                project = ProjectRoot.getInstance().getProject(configConfigId);
                if (project != null) {
                    return project;
                }
            }

            // Thrown inside the try, so the catch below wraps it once more; callers see the
            // "Failed to lookup" message with this one as its cause.
            throw new MAKException(new StringBuilder("No MAK project found matching the supplied Eclipse project ")
                    .append(resourceProject).append(" ").toString());
        } catch (MAKException e) {
            throw new MAKException(new StringBuilder("Failed to lookup MAK project from ").append(resourceProject)
                    .toString(), e);
        }
    }

    /**
     * Keeps each ProjectRoot project whose environment project equals the one found for envId. An
     * unknown id or a MAKException yields an empty list, never null.
     */
    public static List<Project> listProjectsForEnvironment(String envId) {
        List<Project> makProjects = new ArrayList<Project>();
        try {
            IProject envProject = getEnvironmentProjectFromId(envId);
            if (envProject != null) {
                List<Project> projects = ProjectRoot.getInstance().getProjects();
                for (Project project : projects) {
                    if (envProject.equals(project.getEnvironmentProject())) {
                        makProjects.add(project);
                    }
                }
            } else {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug(new StringBuilder("No projects found for ").append(envId).toString());
                }
            }
        } catch (MAKException e) {
            LOGGER.error(new StringBuilder("Failed to list MAK projects connected to the environment identified by ")
                    .append(envId).toString(), e);
        }
        return makProjects;
    }

    /**
     * Returns null and logs when no MAK project or entity can be resolved for the file.
     */
    public static Entity getEntity(IFile file) {
        try {
            return getProject(file).getEntity(file);
        } catch (MAKException e) {
            LOGGER.error(new StringBuilder("Failed to find entity for ").append(file).toString(), e);
        }
        return null;
    }
}
