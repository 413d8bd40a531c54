package com.galtarel.mak.core.model;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.local.Cachable;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystemFactory;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.projects.ConfigurationProject;
import com.galtarel.mak.core.projects.ProjectDescription;
import com.galtarel.mak.core.projects.ProjectFactory;
import com.galtarel.mak.core.projects.Projects;
import com.galtarel.mak.core.properties.storage.EnvironmentPropertyStore;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.core.properties.storage.ResourcePropertyStore;
import com.galtarel.mak.core.util.FileAndDirUtil;
import com.galtarel.mak.core.version.MAKVersion;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jdt.core.IClasspathAttribute;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;

/**
 * Represents a project in M3, which corresponds to a Eclipse project.
 */
public final class Project
{
    /** Returned when everything is ok with a MAK project */
    protected static final IStatus STATUS_OK = new Status( IStatus.OK, MAKCorePlugin.getDefault().getPluginName(), IStatus.OK, "", null );

    private static final Logger LOG = Logger.getLogger( Project.class );

    /** Map of running M3 systems and their UI sites */
    private static final Map<IProject,MovexUISiteList> UI_SITES = new HashMap<IProject,MovexUISiteList>();

    /** Bag of already handled roots (see updateMAKVersionOnServer) */
    private static final Set<File> ALREADY_HANDLED = new HashSet<File>();

    /** The root of all projects in the workspace */
    protected final ProjectRoot m_projectRoot;

    /** Reference to the M3 system */
    private MovexSystem m_movexSystem;

    /** Config project in Eclipse workspace */
    private IProject m_configProject;

    /** Project containing all environment resources */
    private IProject m_envProject;

    /** Components out in the M3 system */
    private Map<String,Component> m_components;

    /** All local components */
    private final LocalFolder m_localFolder;

    /** Names of the components listed by the M3 system */
    private Set<String> m_componentFilter;

    /** Component projects referred in Eclipse */
    private Set<IProject> m_componentProjects;

    /** M3 Project ID */
    private String m_projectId;

    /** Project type */
    private Projects.ProjectType m_projectType;

    /** Project status */
    private IStatus m_status;

    private MAKCredentialsProvider m_credentialsProvider;

    private boolean m_useLocalCache;

    /**
     * Constructor.
     * @param projectRoot the parent container
     * @param configurationProject the Eclipse configuration project
     */
    Project( ProjectRoot projectRoot, IProject configurationProject )
    {
        m_projectRoot        = projectRoot;
        m_configProject      = configurationProject;
        m_localFolder        = new LocalFolder( this );
        m_components         = new HashMap<String,Component>();
        m_componentFilter    = new HashSet<String>();
        m_componentProjects  = new HashSet<IProject>();

        init();
    }

    /**
     * Initialize project.
     */
    public void init()
    {
        m_status = null;

        try
        {
            // initProject reads the project type and cache flag. initM3System needs the cache flag
            // when it configures the new system, so this call must run first.
            initProject(); // Must be first!!
            // An existing system is kept, so repeated init calls only rebuild after reset has
            // cleared it. Failures are recorded as an ERROR status and never thrown, so
            // construction does not fail on MAKException.
            if ( m_movexSystem == null )
            {
                initM3System();
                if ( m_movexSystem != null )
                {
                    initComponents();
                }
            }
        }
        catch ( final MAKException e )
        {
            final String msg = "Failed to initialize project " + getName();
            LOG.error( msg, e );
            setStatus( Status.ERROR, msg, e );
        }
    }

    private void initProject()
    {
        if ( isOpen() )
        {
            if ( m_projectType == null )
            {
                m_projectType = getProperties().getProjectType();
            }
            m_useLocalCache = getProperties().isUseLocalCache();
        }
    }

    /**
     * Add all components managed by Eclipse to cache.
     */
    private void initComponents()
    {
        // Only the filter is cleared. Component projects from earlier runs remain in
        // m_componentProjects.
        m_componentFilter.clear();

        final String[] cmpNames = m_movexSystem.listComponents();
        for ( int i = 0; i < cmpNames.length; i++ )
        {
            final String cmpName        = cmpNames[i];
            final IProject project      = Projects.getComponentProject( this, cmpName );

            m_componentFilter.add( cmpName );
            m_componentProjects.add( project );
        }
    }

    /**
     * Set Movex specific settings.
     * @throws MAKException if something goes down
     */
    private void initM3System() throws MAKException
    {
        try
        {
            // A closed configuration project leaves m_movexSystem, m_projectId and m_envProject
            // untouched.
            if ( !isOpen( m_configProject ) )
            {
                return; // Can't access the ID files
            }

            final PropertyStore cfgStorage = new ResourcePropertyStore( m_configProject );

            final ConfigurationProperties cp = new ConfigurationProperties();
            cp.load( cfgStorage );

            m_projectId = cp.getId();

            final EnvironmentProperties ep = new EnvironmentProperties();
            initEnvironment( ep, cp.getEnvironmentId() );

            // If the environment project is closed, m_projectId and m_envProject are set but
            // m_movexSystem stays null. Callers must handle a null system.
            if ( isOpen( m_envProject ) ) // M3System is null if the env project is closed
            {
                final MovexUISiteList uiSites = getUISites( m_envProject );
                m_movexSystem = MovexSystemFactory.newMovexSystem( ep, cp, uiSites );

                m_movexSystem.setMAKCredentialsProvider( m_credentialsProvider );
                m_movexSystem.setUseLocalCache( isCacheEnabled() );
                updateMAKVersionOnServer();
            }
        }
        catch ( final MAKException e )
        {
            final String msg = "Failed to initialize M3 system settings for project " + m_configProject;
            throw new MAKException( msg, e );
        }
    }

    /*
     * This is done once per M3 installation (aka. drive it seems).
     */
    private void updateMAKVersionOnServer() // TODO: Move this out into command
    {
        final File makHomeFolder = m_movexSystem.getMAKHomePath().toFile();

        // ALREADY_HANDLED is static and shared by every Project. Only the first project seen for a
        // given MAK home folder schedules the update. The folder is marked before the job runs, so
        // it is not retried in this session even if the job fails.
        synchronized ( ALREADY_HANDLED )
        {
            if ( ALREADY_HANDLED.contains( makHomeFolder ) )
            {
                ALREADY_HANDLED.notifyAll();
                return;
            }
            ALREADY_HANDLED.add( makHomeFolder );
            ALREADY_HANDLED.notifyAll();
        }

        final Job job = new Job( "Updating MAK version info" )
        {
            @Override
            protected IStatus run( final IProgressMonitor monitor )
            {
                monitor.beginTask( "", -1 );
                new MAKVersion().setVersion( makHomeFolder );
                monitor.done();

                return Status.OK_STATUS;
            }
        };

        // Runs asynchronously, and initialisation does not wait for it.
        job.schedule();
    }

    /**
     * Read a site list from the current or the "parent" project.
     * @param project the current project
     * @return a MovexSiteList
     */
    public static synchronized MovexUISiteList getUISites( final IProject project )
    {
        // Static and synchronized, so all projects sharing an environment project get the same
        // cached list instance. A null project yields a fresh empty list that is not cached.
        final MovexUISiteList newSite = new MovexUISiteList();

        if ( project != null )
        {
            final MovexUISiteList existing = UI_SITES.get( project );
            if ( existing != null )
            {
                return existing;
            }

            newSite.load( new EnvironmentPropertyStore( project ) );
            UI_SITES.put( project, newSite );
        }

        return newSite;
    }

    /**
     * Assemble Movex environment info based on project ID and properties.
     * @param ep the properties to be initialized
     * @param id environment config id
     * @throws MAKException if the environment info can't be accurately initialized
     */
    private void initEnvironment( final EnvironmentProperties ep, final String id ) throws MAKException
    {
        try
        {
            m_envProject = Projects.getEnvironmentProjectFromId( id );
            if ( m_envProject == null )
            {
                throw new MAKException( "No environment project found matching " + id );
            }
            if ( m_envProject.isOpen() )
            {
                ep.load( new EnvironmentPropertyStore( m_envProject ) );

                checkForEnvironmentProblems( ep );
            }
            else if ( LOG.isDebugEnabled() )
            {
                LOG.debug( "Couldn't init environment (" + id + ") since the corresponding project is closed" );
            }
        }
        catch ( final MAKException e )
        {
            throw new MAKException( "Failed to initialize environment info", e );
        }
    }

    /*
     * A missing server root folder is a fatal error that must
     * halt any kind of communication with the M3 system.
     */
    private void checkForEnvironmentProblems( final EnvironmentProperties ep ) throws MAKException
    {
        // This is checked only when the environment project is open. initEnvironment throws when
        // no environment project matches the ID.
        if ( !ep.getServerRootPath().toFile().exists() )
        {
            final String msg = "Couldn't access root path \"" + ep.getServerRootPath() + "\" - Verify that the root path is accessible using Windows Explorer and then restart Eclipse";
            throw new MAKException( msg );
        }
    }

    public Projects.ProjectType getProjectType()
    {
        return m_projectType;
    }

    /**
     * Visits a resource and updates the model with the visited resource.
     * @param resource the resource which might have changed
     * @param status    the resource status
     * @return true if the resource has been visited
     * @throws MAKException if anything goes down
     */
    boolean visitModel( final IResource resource, final int status ) throws MAKException
    {
        if ( !isOpen() )
        {
            return false;
        }

        final IProject workspaceProject = resource.getProject();

        // Component projects are checked before the configuration project.
        if ( m_componentProjects.contains( workspaceProject ) )
        {
            return visitCmpProjectResource( resource, status );
        }

        if ( getProjectRoot().isConfigurationProject( workspaceProject ) )
        {
            return visitLocalFolder( resource, status );
        }

        return false;
    }

    private boolean visitLocalFolder( final IResource resource, final int status )
    {
        // The project itself and its "src" folder count as visited without going to the local
        // folder.
        if ( resource.getType() == IResource.PROJECT )
        {
            return true;
        }
        if ( ( resource.getType() == IResource.FOLDER ) && "src".equals( resource.getName() ) )
        {
            return true;
        }
        return m_localFolder.visitModel( resource, status );
    }

    private boolean visitCmpProjectResource( final IResource resource, final int status ) throws MAKException
    {
        final String name = Projects.getComponentName( resource.getProject() );

        final IProject componentProject = resource.getProject();
        // A component project that is listed here but now closed is dropped with its component,
        // and the resource is not visited.
        if ( m_componentProjects.contains( componentProject ) && !componentProject.isOpen() )
        {
            // This project must be a moved component, i.e. it no longer belongs to this project
            synchronized ( m_componentProjects )
            {
                m_componentProjects.remove( componentProject );
                m_components.remove( name );
            }
            return false;
        }

        // Only components named by the M3 system in initComponents are modelled.
        if ( !m_componentFilter.contains( name ) )
        {
            return false;
        }

        // The project resource registers the component. Any other resource needs that registration
        // first, or getComponent throws.
        if ( resource.getType() == IResource.PROJECT )
        {
            addComponent( name, ( IProject )resource );
            return true;
        }

        return getComponent( name ).visitModel( resource, status );
    }

    /**
     * Adds a component to this project.
     * @param name name of the component to be added
     * @param componentProject the project in workspace to be registered
     */
    private void addComponent( final String name, final IProject componentProject )
    {
        // The lock on m_componentProjects also guards m_components. A name that already exists is
        // ignored and does not mark the root as changed.
        synchronized ( m_componentProjects )
        {
            if ( !m_components.containsKey( name ) )
            {
                m_componentProjects.add( componentProject );
                m_components.put( name, new Component( this, componentProject, name ) );
                getProjectRoot().setChanged();
                if ( LOG.isTraceEnabled() )
                {
                    LOG.trace( "Added component " + name + " to project " + getName() );
                }
            }
        }
    }

    /**
     * Lists all components.
     * @return an array containing all components of this project
     */
    public Component[] getComponents()
    {
        // Returns an empty array without a system. Otherwise the result follows the system's
        // listing order and skips names with no registered component.
        if ( m_movexSystem == null )
        {
            return new Component[0];
        }

        final String[] cmpNames = m_movexSystem.listComponents();
        final List<Component> result = new ArrayList<Component>();
        for ( int i = 0; i < cmpNames.length; i++ )
        {
            final Component component = m_components.get( cmpNames[i] );
            if ( component != null )
            {
                result.add( component );
            }
        }

        return result.toArray( new Component[result.size()] );
    }

    public LocalFolder getLocalFolder()
    {
        return m_localFolder;
    }

    @Override
    public String toString()
    {
        return m_configProject.getName();
    }

    public String getName()
    {
        return m_configProject.getName();
    }

    /**
     * List all objects in a site given entity type recursively.
     * @param type the entity type to list
     * @param path path to list from
     * @param monitor used for logging status
     * @return a list of file objects owned by the entity type
     * @throws MAKException if something goes down
     */
    public FileObject[] listRemoteSources( final String type, final String path, final IProgressMonitor monitor ) throws MAKException
    {
        try
        {
            final UnconnectedEntityContainer container = ProjectRoot.getUnconnectedEntityContainer( type );

            if ( m_movexSystem == null )
            {
                throw new MAKException( "Project " + getName() + " has not been properly initialized" );
            }

            return container.listFileObjects( m_movexSystem, path, monitor );
        }
        catch ( final MAKException e )
        {
            throw new MAKException( "Failed to list remote sources for " + path + " (" + type + ")", e );
        }
    }

    /**
     * Download and associate an entity from M3.
     * @param type the M3 entity type
     * @param fileObject the fileobject to be downloaded and associated
     * @param properties properties relevant to this entity type
     * @param monitor used for monitoring progress
     * @throws MAKException if anything goes down
     */
    public void get( final String type, final FileObject fileObject, final EntityProperties properties,
            final IProgressMonitor monitor )
            throws MAKException
    {
        try
        {
            if ( LOG.isTraceEnabled() )
            {
                LOG.trace( "Get "  + type + " " + fileObject );
            }

            // 2000 units, split evenly between the component download and the refresh of the whole
            // environment project. done runs even on failure.
            monitor.beginTask( "Get entity", 2000 );

            final String componentName = fileObject.getComponent();
            final Component component = getComponent( componentName );
            if ( component == null )
            {
                throw new MAKException( "Could not find a component named " + componentName );
            }

            component.get( type, fileObject, properties, new SubProgressMonitor( monitor, 1000 ) );
            monitor.setTaskName( "Refreshing project" );
            m_envProject.refreshLocal( IResource.DEPTH_INFINITE, new SubProgressMonitor( monitor, 1000 ) );
            Profiler.trace( "Refreshed resource" );
        }
        catch ( final MAKException e )
        {
            throw new MAKException( "Failed to get " + type + " " + fileObject, e );
        }
        catch ( final CoreException e )
        {
            throw new MAKException( "Failed to get " + type + " " + fileObject, e );
        }
        finally
        {
            monitor.done();
        }
    }

    public void create( final String type, final FileObject fileObject, final FileObject localFileObject, final EntityProperties properties, final IProgressMonitor monitor )
        throws MAKException
    {
        try
        {
            monitor.beginTask( "Get entity", 2000 );

            // The component is resolved from the local file object, not the remote one.
            final String componentName = localFileObject.getComponent();
            final Component component = getComponent( componentName );
            if ( component == null )
            {
                throw new MAKException( "Could not find a component named " + componentName );
            }

            component.create( type, fileObject, localFileObject, properties, new SubProgressMonitor( monitor, 1000 ) );
            m_envProject.refreshLocal( IResource.DEPTH_INFINITE, new SubProgressMonitor( monitor, 1000 ) );
        }
        catch ( final MAKException e )
        {
            throw new MAKException( "Failed to create new entity in project " + this, e );
        }
        catch ( final CoreException e )
        {
            throw new MAKException( "Failed to create new entity in project " + this, e );
        }
        finally
        {
            monitor.done();
        }
    }

    /**
     * Instantiate an entity from file.
     * @param type file object content should contain this entity type
     * @param fileObject the file object to be entitified
     * @param monitor used for monitoring progress
     * @return an entity
     * @throws MAKException if the file object couldn't be instantiated or modified
     */
    public Entity open( final String type, final FileObject fileObject, final IProgressMonitor monitor ) throws MAKException
    {
        final String componentName  = fileObject.getComponent();
        final Component component   = getComponent( componentName );

        // getComponent throws for an unknown name, so component is never null here.
        return component.open( type, fileObject, monitor );
    }

    public Component getComponent( final String name ) throws MAKException
    {
        final Component result = m_components.get( name );
        if ( result == null )
        {
            throw new MAKException( "Could not find component " + name );
        }

        return result;
    }

    public MovexSystem getMovexSystem()
    {
        return m_movexSystem;
    }

    /**
     * Find environment connected to this project.
     * @return null if no environment has been connected
     */
    public IProject getEnvironmentProject()
    {
        // This, if the project is open
        if ( m_envProject != null )
        {
            return m_envProject;
        }

        // This, otherwise
        final String name = Projects.getRegistered( m_configProject.getName() + ".ENVIRONMENT" );
        if ( name != null )
        {
            return Projects.getProject( name );
        }

        // No environment registered with the current project
        if ( LOG.isDebugEnabled() )
        {
            LOG.debug( "Failed to identify environment project for " + getName() );
        }

        return null;
    }

    public IProject getConfigurationProject()
    {
        return m_configProject;
    }

    /**
     * Get all properties of this project.
     * @return a project description
     */
    public ProjectDescription getProperties()
    {
        // A new description is built on every call. When the configuration project is closed it
        // comes back unloaded.
        final ProjectDescription properties = new ProjectDescription();
        if ( isOpen() )
        {
            properties.load( getPropertyStore() );
        }

        return properties;
    }

    /**
     * Find a project which is "debugability-enabled".
     * @return any of the component projects
     */
    public IProject getDebugProject()
    {
        // Any component will do, use the first one
        final String[] componentNames = m_movexSystem.listComponents();
        return Projects.getComponentProject( this, componentNames[0] );
    }

    public ProjectRoot getProjectRoot()
    {
        return m_projectRoot;
    }

    public PropertyStore getPropertyStore()
    {
        return new ResourcePropertyStore( m_configProject );
    }

    /**
     * Get the M3 id for this project.
     * @return the Movex configuration ID for this project, e.g. MX
     */
    public String getProjectId()
    {
        return m_projectId;
    }

    public void delete( final IProgressMonitor monitor ) throws MAKException
    {
        try
        {
            monitor.beginTask( "Deleting project", 2000 );
            deleteComponents( new SubProgressMonitor( monitor, 1000 ) );
            m_configProject.delete( true, true, new SubProgressMonitor( monitor, 1000 ) );
            // This is checked after the configuration project has been deleted. Other projects are
            // compared with equals, so this instance is skipped regardless.
            if ( isEnvProjectDeletable() )
            {
                if ( m_envProject != null )
                {
                    // The cached site list is dropped before the environment project is deleted,
                    // so a later project with the same handle loads its sites again.
                    UI_SITES.remove( m_envProject );
                    m_envProject.delete( true, true, new SubProgressMonitor( monitor, 1000 ) );
                }
            }
        }
        catch ( final MAKException e )
        {
            throw new MAKException( "Error when deleting " + m_envProject, e );
        }
        catch ( final CoreException e )
        {
            throw new MAKException( "Error when deleting " + m_envProject, e );
        }
        finally
        {
            monitor.done();
        }
    }

    private void deleteComponents( final IProgressMonitor monitor ) throws CoreException
    {
        try
        {
            // An open project deletes through its Component objects. A closed one deletes the
            // registered component projects that are still closed.
            if ( isOpen() )
            {
                final Component[] components = getComponents();
                monitor.beginTask( "", components.length * 1000 );

                for ( int i = 0; i < components.length; i++ )
                {
                    components[i].delete( new SubProgressMonitor( monitor, 1000 ) );
                }
            }
            else
            {
                final List<IProject> componentProjects = listClosedComponentProjects();
                monitor.beginTask( "", componentProjects.size() * 1000 );

                for ( final IProject project : componentProjects )
                {
                    project.delete( true, true, new SubProgressMonitor( monitor, 1000 ) );
                }
            }
        }
        finally
        {
            monitor.done();
        }
    }

    /*
     * Never delete the environment project if LPD is being used,
     * or if multiple own projects use the same environment.
     */
    private boolean isEnvProjectDeletable() throws MAKException
    {
        // Unlike isEnvProjectCloseable, this considers every project, open or closed. Any project
        // still pointing at the environment keeps it from being deleted.
        if ( LPD.isEnabled() )
        {
            return false;
        }

        final IProject envProject = getEnvironmentProject();
        if ( envProject == null )
        {
            return false;
        }

        for ( final Project project: ProjectRoot.getInstance().getProjects() )
        {
            if ( equals( project ) )
            {
                continue;
            }

            if ( envProject.equals( project.getEnvironmentProject() ) )
            {
                return false; // Another project has a reference to that env project
            }
        }

        return true;
    }

    /*
     * Never close the environment project if a project uses it.
     */
    private boolean isEnvProjectCloseable()
    {
        try
        {
            if ( m_envProject == null )
            {
                return false;
            }

            for ( final Project project: ProjectRoot.getInstance().getProjects() )
            {
                // Only open projects count here, and an environment that is already closed is
                // reported as not closeable.
                if ( equals( project ) || !project.isOpen() )
                {
                    continue;
                }

                if ( m_envProject.equals( project.getEnvironmentProject() ) )
                {
                    return false; // Another open project has a reference to that env project
                }
            }

            return m_envProject.isOpen();
        }
        catch ( final MAKException e )
        {
            LOG.error( "Failed to check if the environment project could be closed - " + m_envProject, e );
        }

        return false;
    }

    /**
     * Refresh the entire projet.
     * @param monitor used for monitoring progress
     * @throws MAKException if anything goes down
     */
    public void refresh( final IProgressMonitor monitor ) throws MAKException
    {
        try
        {
            // Requires m_envProject to be set. There are 1000 units each for the environment, the
            // configuration and every component project.
            monitor.beginTask( "Refreshing", 1000 * ( 2 + m_componentProjects.size() ) );
            m_envProject.refreshLocal( IResource.DEPTH_INFINITE, new SubProgressMonitor( monitor, 1000 ) );
            m_configProject.refreshLocal( IResource.DEPTH_INFINITE, new SubProgressMonitor( monitor, 1000 ) );
            for ( final IProject componentProject : m_componentProjects )
            {
                componentProject.refreshLocal( IResource.DEPTH_INFINITE, new SubProgressMonitor( monitor, 1000 ) );
            }
        }
        catch( final CoreException e )
        {
            throw new MAKException( "Error refreshing project", e );
        }
        finally
        {
            monitor.done();
        }
    }

    public void refreshLinkedFolders( final String[] fixNames ) throws CoreException
    {
        // members() runs on the calling thread, so a CoreException reaches the caller rather than
        // the job. The job then works on this snapshot of children.
        final IResource[] children = m_configProject.members(); // Checked exception

        final Job job = new WorkspaceJob( "Refreshing classpath folders" )
        {
            @Override
            public IStatus runInWorkspace( final IProgressMonitor monitor ) throws CoreException
            {
                // There are 1000 units per fix name, each spread over all children. A child
                // matching several fix names is refreshed once per match.
                monitor.beginTask( "", fixNames.length * 1000 );
                for ( final String fixName : fixNames )
                {
                    refreshLinkedFolder( fixName, new SubProgressMonitor( monitor, 1000 ) );
                }
                return Status.OK_STATUS;
            }

            private void refreshLinkedFolder( final String fixName, final IProgressMonitor monitor )
                    throws CoreException
            {
                monitor.beginTask( "", children.length );
                for ( int i = 0; i < children.length; i++ )
                {
                    // Only linked children are refreshed, and only when their raw location falls
                    // under a folder ending in the fix name.
                    if ( children[i].isLinked() && isFixFolder( fixName, children[i].getRawLocation() ) )
                    {
                        monitor.subTask( children[i].toString() );
                        children[i].refreshLocal( IResource.DEPTH_INFINITE, new SubProgressMonitor( monitor, 1 ) );
                    }
                }
            }

            private boolean isFixFolder( final String fix, final IPath path )
            {
                // Matches on the suffix of the folder that contains the linked location. For
                // example, "/root/fixA/lib" with fix "fixA" matches. "/fixA/lib" does not, because
                // it has only two segments.
                if ( ( path.segmentCount() > 2 ) && path.removeLastSegments( 1 ).lastSegment().endsWith( fix ) )
                {
                    return true;
                }
                return false;
            }

        };

        job.schedule();
    }

    public void setCustomPrefix( final String prefix )
    {
        // The whole description is read, changed and stored again. The same holds for the other
        // setters.
        final ProjectDescription properties = getProperties();
        properties.setCustomPrefix( prefix );
        properties.store( getPropertyStore() );
    }

    public void setMovexUser( final String user )
    {
        final ProjectDescription properties = getProperties();
        properties.setMovexUser( user );
        properties.store( getPropertyStore() );
    }

    public void setPreferredLanguage( final String languageCode )
    {
        final ProjectDescription properties = getProperties();
        properties.setPreferredLanguage( languageCode );
        properties.store( getPropertyStore() );
    }

    /**
     * Add local cache feature to this project.
     * Copy all cacheble resources to local folder and modify
     * classpath.
     * @param monitor used for monitoring progress
     * @throws MAKException if anything goes down
     */
    protected void enableLocalCache( final IProgressMonitor monitor ) throws MAKException
    {
        try
        {
            // The split is 200 to list cachables, 9500 to copy them and 300 to rewrite the
            // classpath. Cancellation is checked between steps, so a cancel during copying leaves
            // the classpath unchanged.
            monitor.beginTask( "", 10000 );
            final Cachable[] cachables = m_movexSystem.listCachables( new SubProgressMonitor( monitor, 200 ) );
            if ( !monitor.isCanceled() )
            {
                updateLocalCache( cachables, new SubProgressMonitor( monitor, 9500 ) );
                if ( !monitor.isCanceled() )
                {
                    updateProjectClassPath( cachables, new SubProgressMonitor( monitor, 300 ) );
                }
            }
        }
        catch( final MAKException e )
        {
            throw new MAKException( "Failed to enable local cache for project " + getName(), e );
        }
        finally
        {
            monitor.done();
        }
    }

    private void updateProjectClassPath( final Cachable[] cachables, final IProgressMonitor monitor )
            throws MAKException
    {
        try
        {
            monitor.beginTask( "", 10000 );
            final IJavaProject javaProject = JavaCore.create( m_configProject );
            final List<IClasspathEntry> newClassPath = getNewClassPath( javaProject, cachables, new SubProgressMonitor( monitor, 2000 ) );
            monitor.setTaskName( "Updating build path" );
            // The classpath is written only if assembly was not cancelled. It takes 8000 of the
            // 10000 units.
            if ( !monitor.isCanceled() )
            {
                javaProject.setRawClasspath( newClassPath.toArray( new IClasspathEntry[newClassPath.size()] ), new SubProgressMonitor( monitor, 8000 ) );
            }
        }
        catch ( final JavaModelException e )
        {
            throw new MAKException( "Failed to update project build path", e );
        }
        catch ( final MAKException e )
        {
            throw new MAKException( "Failed to update project build path", e );
        }
        finally
        {
            monitor.done();
        }
    }

    private List<IClasspathEntry> getNewClassPath( final IJavaProject javaProject, final Cachable[] cachables,
            final IProgressMonitor monitor ) throws MAKException
    {
        try
        {
            final List<IClasspathEntry> classPath = getClassPathFromProject( javaProject );
            if ( classPath == null )
            {
                throw new MAKException( "Failed to get classpath from project" );
            }
            monitor.beginTask( "", classPath.size() );
            final List<IClasspathEntry> newClassPath = new ArrayList<IClasspathEntry>();
            final Set<IPath> pathsAlreadyInClassPath = new HashSet<IPath>();
            final Iterator<IClasspathEntry> iter = classPath.iterator();
            while ( iter.hasNext() )
            {
                IClasspathEntry entry = iter.next();
                final IPath realPath = getRealPath( entry );
                final Cachable cachable = getCachable( realPath, cachables );

                pathsAlreadyInClassPath.add( realPath );

                // realPath is recorded before this check, so a cachable is only skipped when its
                // local path already appeared as an earlier (or the current) entry. This stops a
                // second enable from inserting the same local copy again. On a match, the local
                // copy goes in front and the original follows unexported. For example, [A] with A
                // matching cachable L becomes [L, A'].
                if ( ( cachable != null ) && !pathsAlreadyInClassPath.contains( cachable.getLocalPath() ) )
                {
                    newClassPath.add( createClassPathEntry( cachable, entry.getSourceAttachmentPath() ) );
                    // copyEntry throws for variable and unknown entry kinds. A cachable whose
                    // target matches such an entry therefore fails the whole classpath assembly.
                    entry = copyEntry( entry, false );
                }

                newClassPath.add( entry );
                monitor.worked( 1 );
            }
            return newClassPath;
        }
        catch ( final MAKException e )
        {
            throw new MAKException( "Failed to assemble new class path with locally cached entries", e );
        }
        finally
        {
            monitor.done();
        }
    }

    private void updateLocalCache( final Cachable[] cachables,
            final IProgressMonitor monitor )
    {
        try
        {
            monitor.beginTask( "", 1000 * cachables.length );
            // Stops at cancellation, which can leave only some cachables copied.
            for ( int i = 0; ( i < cachables.length ) && !monitor.isCanceled(); i++ )
            {
                final Cachable cachable = cachables[i];
                cachable.cache( new SubProgressMonitor( monitor, 1000 ) );
            }
        }
        finally
        {
            monitor.done();
        }
    }

    private IClasspathEntry copyEntry( final IClasspathEntry entry, final boolean export ) throws MAKException
    {
        switch ( entry.getEntryKind() )
        {
            // Entries are rebuilt with the requested export flag and an absolute path. Source
            // entries carry no export flag, so export is ignored for them.
            case IClasspathEntry.CPE_CONTAINER:
            {
                return JavaCore.newContainerEntry(
                    entry.getPath().makeAbsolute(),
                    entry.getAccessRules(),
                    entry.getExtraAttributes(),
                    export );
            }

            case IClasspathEntry.CPE_LIBRARY:
            {
                return JavaCore.newLibraryEntry(
                    entry.getPath().makeAbsolute(),
                    entry.getSourceAttachmentPath(),
                    entry.getSourceAttachmentRootPath(),
                    entry.getAccessRules(),
                    entry.getExtraAttributes(),
                    export );
            }

            case IClasspathEntry.CPE_PROJECT:
            {
                return JavaCore.newProjectEntry(
                    entry.getPath().makeAbsolute(),
                    entry.getAccessRules(),
                    entry.combineAccessRules(),
                    entry.getExtraAttributes(),
                    export );
            }

            case IClasspathEntry.CPE_SOURCE:
            {
                return JavaCore.newSourceEntry(
                    entry.getPath().makeAbsolute(),
                    entry.getInclusionPatterns(),
                    entry.getExclusionPatterns(),
                    entry.getOutputLocation(),
                    entry.getExtraAttributes() );
            }

            // Variable entries, like unknown kinds, cannot be rebuilt and end in the exception
            // below.
            case IClasspathEntry.CPE_VARIABLE:
            default:
            break;
        }

        throw new MAKException( "Failed to copy original classpath entry: " + entry );
    }

    /**
     * Get the path to the source.
     * Links does not propagate the path as they should.
     *
     * @param entry the path subject to a transformation
     *
     * @return a path to the real file
     */
    private IPath getRealPath( final IClasspathEntry entry )
    {
        // Only the last segment of the entry path is looked up as a member of the configuration
        // project. A linked member yields its raw, unresolved location, which is what cachable
        // target paths are compared against.
        final IResource resource = m_configProject.findMember( entry.getPath().lastSegment() );
        if ( ( resource != null ) && resource.isLinked() )
        {
            return resource.getRawLocation();
        }

        return entry.getPath();
    }

    /*
     * Correspondence check for cachable files: a cachable matches when its target path
     * equals the given path.
     */
    private Cachable getCachable( final IPath path, final Cachable[] cachables )
    {
        // The first cachable whose target equals the path wins. The method returns null when none
        // match.
        for ( int i = 0; i < cachables.length; i++ )
        {
            if ( FileAndDirUtil.isEqual( cachables[i].getTargetPath(), path ) )
            {
                return cachables[i];
            }
        }

        return null;
    }

    private IClasspathEntry createClassPathEntry( final Cachable file, final IPath srcPath )
    {
        int i = 0;
        final IClasspathAttribute[] attributes;

        if ( file.getLocalJavaDocPath() != null )
        {
            attributes = new IClasspathAttribute[2];
            // The array is sized so the "MAK" attribute always lands in the last slot:
            // [javadoc_location, MAK] when a local Javadoc path exists, otherwise [MAK].
            // "javadoc_location" is the JDT attribute key for a Javadoc URL, hence the "file:/"
            // prefix.
            attributes[i++] =  JavaCore.newClasspathAttribute( "javadoc_location", "file:/" + file.getLocalJavaDocPath().toString() );
        }
        else
        {
            attributes = new IClasspathAttribute[1];
        }
        // isCacheEntry recognises entries by this attribute name alone, so removeCacheEntries
        // depends on it.
        attributes[i] = JavaCore.newClasspathAttribute( "MAK", "true" );

        // The local copy is an exported library entry with no source root path.
        final IClasspathEntry newEntry = JavaCore.newLibraryEntry( file.getLocalPath(), srcPath, null, null, attributes, true );

        return newEntry;
    }

    private List<IClasspathEntry> getClassPathFromProject( final IJavaProject javaProject )
    {
        try
        {
            // Returns a fixed-size list view of the raw classpath. The null on failure is turned
            // into a MAKException by getNewClassPath.
            return Arrays.asList( javaProject.getRawClasspath() );
        }
        catch ( final JavaModelException e )
        {
            LOG.error( "Failed to get classpath from project", e );
            return null;
        }
    }

    public String getPreferredLanguage()
    {
        return getProperties().getPreferredLanguage();
    }

    public String getCustomPrefix()
    {
        return getProperties().getCustomLanguagePrefix();
    }

    public void setBECacheEnabled( final boolean enabled )
    {
        // Non-Java projects are ignored silently. isCacheSupported needs m_projectType, which is
        // only set when the project was open during init.
        if ( !isCacheSupported() )
        {
            return;
        }

        final ProjectDescription pd = getProperties();
        pd.setUseLocalCache( enabled );
        // Only the stored flag changes here. m_useLocalCache is re-read by the next init.
        pd.store( new ResourcePropertyStore( getConfigurationProject() ) );

        final MovexSystem m3system = getMovexSystem();
        final ConfigurationProject cfgProject = new ConfigurationProject( m3system );

        final ProjectFactory factory = Projects.getFactory( getProjectType() );
        factory.setClasspath( cfgProject, enabled, pd.isUseSourceAttachment() );
    }

    /**
     * Remove all local cache entries from the project classpath.
     * @param monitor used for monitoring progress
     * @throws MAKException if anything goes down
     */
    protected void removeCacheEntries( final IProgressMonitor monitor ) throws MAKException
    {
        try
        {
            monitor.beginTask( "", 10000 );
            monitor.setTaskName( "Cleaning project build path" );
            final IJavaProject javaProject = JavaCore.create( m_configProject );
            // A MAKException from copyEntry propagates. A JavaModelException is only logged, and
            // the classpath is then left as it was.
            final List<IClasspathEntry> newClassPath = removeCacheEntries( javaProject.getRawClasspath(), new SubProgressMonitor( monitor, 5000 ) );
            javaProject.setRawClasspath( newClassPath.toArray( new IClasspathEntry[newClassPath.size()] ), new SubProgressMonitor( monitor, 5000 ) );
        }
        catch ( final JavaModelException e )
        {
            LOG.warn( "Failed to remove old cache entries from classpath", e );
        }
        finally
        {
            monitor.done();
        }
    }

    private List<IClasspathEntry> removeCacheEntries( final IClasspathEntry[] entries, final IProgressMonitor monitor ) throws MAKException
    {
        try
        {
            monitor.beginTask( "", entries.length );
            final List<IClasspathEntry> newClassPath = new ArrayList<IClasspathEntry>();
            for ( int i = 0; i < entries.length; i++ )
            {
                // Relies on the order built by getNewClassPath: each entry tagged "MAK" sits
                // directly before the original entry it shadows. The branch consumes both and
                // keeps only a copy of the original, re-exported. For example, [L(MAK), A(not
                // exported), B] becomes [A(exported), B].
                if ( isCacheEntry( entries[i] ) )
                {
                    // Next entry should be the original entry
                    newClassPath.add( copyEntry( entries[++i], true ) );
                }
                else
                {
                    newClassPath.add( entries[i] );
                }
                monitor.worked( 1 );
            }

            return newClassPath;
        }
        finally
        {
            monitor.done();
        }
    }

    private boolean isCacheEntry( final IClasspathEntry entry )
    {
        final IClasspathAttribute[] attributes = entry.getExtraAttributes();
        for ( int i = 0; i < attributes.length; i++ )
        {
            // Any attribute named "MAK" marks a cache entry, whatever its value.
            if ( "MAK".equals( attributes[i].getName() ) )
            {
                return true;
            }
        }

        return false;
    }

    public boolean isCacheSupported()
    {
        // Requires m_projectType to be set, which happens only if the configuration project was
        // open when initProject ran.
        return ( m_projectType.equals( Projects.JAVA ) );
    }

    public boolean isCacheEnabled()
    {
        return m_useLocalCache;
    }

    /**
     * Compare two M3 system entities.
     * @param activeSystem the currently active M3 system which has focus
     * @param monitor used for monitoring progress
     * @return a status indicating whether or not to refresh this model
     */
    public M3Synchronization synchronize( final MovexSystem activeSystem, final IProgressMonitor monitor )
    {
        return new M3Synchronization( this, activeSystem, monitor );
    }

    /**
     * Status stuff (MAK project fixups ongoing and figuring out problems).
     * @return the current status, an empty multi status if none has been set
     */
    public IStatus getStatus()
    {
        // The status is created lazily as an OK multi status and replaced by setStatus on an init
        // failure.
        if ( m_status == null )
        {
            m_status = new MultiStatus( MAKCorePlugin.getDefault().getPluginName(), IStatus.OK,
                    "Internal issues found in project " + getName(), null );
        }

        return m_status;
    }

    private void setStatus( final int severity, final String msg, final Throwable cause )
    {
        m_status = new Status( severity, MAKCorePlugin.getDefault().getPluginName(), msg, cause );
    }

    /**
     * Detects whether or not the problems in this project can be fixed if it is
     * closed and opened again.
     * @return true if a mak project.update-command can be executed to try to fix the problems
     */
    public boolean canBeFixed()
    {
        // TODO: Proper implementation
        return true;
    }

    /**
     * reset does not clear m_components, m_componentProjects, m_envProject or m_projectId.
     */
    public void reset()
    {
        m_status = null;
        m_componentFilter.clear();
        m_movexSystem = null;
    }

    public boolean isOpen()
    {
        return isOpen( m_configProject );
    }

    private boolean isOpen( final IProject project )
    {
        return ( project != null ) && project.isOpen();
    }

    public String getDefaultExportPath()
    {
        return getProperties().getDefaultExportPath();
    }

    public void setDefaultExportPath( final String path )
    {
        final ProjectDescription properties = getProperties();
        properties.setDefaultExportPath( path );
        properties.store( getPropertyStore() );
    }

    /**
     * Close a project and reset any state information.
     * @param monitor used for monitoring progress
     * @throws MAKException if something goes down
     */
    public void close( final IProgressMonitor monitor ) throws MAKException
    {
        try
        {
            // One unit of 1000 per component project, plus one each for the environment and
            // configuration projects. Components close first, then the environment, then the
            // configuration.
            monitor.beginTask( "Closing", 1000 * ( 2 + m_componentProjects.size() ) );
            closeComponentProjects( new SubProgressMonitor( monitor, 1000 * m_componentProjects.size() ) );
            closeEnvironmentProject( new SubProgressMonitor( monitor, 1000 ) );
            m_configProject.close( new SubProgressMonitor( monitor, 1000 ) );

            // reset clears only the status, filter and system. Components, component projects, the
            // environment handle and the ID survive until the next init.
            reset();
        }
        catch( final CoreException e )
        {
            throw new MAKException( "Error closing project", e );
        }
        finally
        {
            monitor.done();
        }
    }

    private void closeEnvironmentProject( final IProgressMonitor monitor )
    {
        // Register the environment project so it can be found while this project is closed
        if ( m_envProject != null )
        {
            // The name is registered before closing so that getEnvironmentProject can still find
            // the environment through the registry when a Project is later built over the closed
            // configuration. In that case initM3System returns early and m_envProject stays null.
            registerEnvironmentProject( m_envProject );
        }

        if ( isEnvProjectCloseable() )
        {
            close( m_envProject, monitor );
        }
    }

    private void registerEnvironmentProject( final IProject project )
    {
        Projects.register( m_configProject.getName() + ".ENVIRONMENT", project.getName() );
    }

    private void closeComponentProjects( final IProgressMonitor monitor )
    {
        // Old registrations are cleared first, so the numbering written below fully replaces the
        // previous set rather than mixing with it.
        monitor.beginTask( "", 1000 * m_componentProjects.size() );

        // Clean any registered "old" components
        unregisterAllComponents();

        // Previous registrations have been cleared (1...n) so now's the time to start storing them
        int i = 1;
        // The index advances only for projects that are registered. Keys therefore stay gapless
        // from 1, which unregisterAllComponents and listClosedComponentProjects need, because both
        // stop at the first missing key.
        for ( final Iterator<IProject> iter = m_componentProjects.iterator(); iter.hasNext(); )
        {
            final IProject project = iter.next();
            if ( project.isOpen() )
            {
                registerComponentProject( project, i++ );
                close( project, new SubProgressMonitor( monitor, 1000 ) );
            }
        }
    }

    private void close( final IProject project, final IProgressMonitor monitor )
    {
        try
        {
            project.close( monitor );
        }
        catch ( final CoreException e )
        {
            LOG.error( "Failed to close " + project, e );
        }
    }

    /**
     * Walks "<config>.COMPONENT.1", ".2", and so on, and stops at the first key that is not
     * registered. For example, with .1 and .2 present and .3 absent, it removes .1 and .2 only.
     * Any key after a gap survives.
     */
    private void unregisterAllComponents()
    {
        int i = 1;
        while ( i > 0 )
        {
            final String key = m_configProject.getName() + ".COMPONENT." + i++;

            if( Projects.getRegistered( key ) != null )
            {
                Projects.unregister( key );
            }
            else
            {
                i = 0; // Stop
            }
        }
    }

    private void registerComponentProject( final IProject project, final int i )
    {
        Projects.register( m_configProject.getName() + ".COMPONENT." + i, project.getName() );
    }

    /**
     * Open all closed Eclipse projects.
     * @param monitor used for monitoring progress
     * @throws MAKException if anything goes down
     */
    public void open( final IProgressMonitor monitor ) throws MAKException
    {
        try
        {
            final List<IProject> projects = getProjectsToBeOpened();
            monitor.beginTask( "Opening", 1000 * ( 1 + projects.size() ) );
            for ( final Iterator<IProject> iterator = projects.iterator(); iterator.hasNext(); )
            {
                final IProject project = iterator.next();
                project.open( new SubProgressMonitor( monitor, 1000 ) );
            }
            // The configuration project is opened last, after the environment and component
            // projects it refers to. There is one unit of 1000 per project plus one for the
            // configuration.
            m_configProject.open( new SubProgressMonitor( monitor, 1000 ) );
        }
        catch( final CoreException e )
        {
            throw new MAKException( "Error opening project", e );
        }
        finally
        {
            monitor.done();
        }
    }

    private List<IProject> getProjectsToBeOpened()
    {
        final List<IProject> projects = new ArrayList<IProject>();

        final IProject project = getEnvironmentProject();
        if ( ( project != null ) && !project.isOpen() )
        {
            projects.add( project );
        }

        projects.addAll( listClosedComponentProjects() );

        return projects;
    }

    /*
     * Only closed registered components are returned.
     */
    private List<IProject> listClosedComponentProjects()
    {
        // The same contiguous key walk. A missing or already open project is skipped without
        // ending the walk. Only an unregistered key ends it.
        final List<IProject> projects = new ArrayList<IProject>();
        int i = 1;

        final String prefix = m_configProject.getName() + ".COMPONENT";
        while ( i > 0 )
        {
            final String name = Projects.getRegistered( prefix + "." + i++ );
            if ( name != null )
            {
                final IProject project = Projects.getProject( name );

                if ( ( project != null ) && !project.isOpen() )
                {
                    projects.add( project );
                }
            }
            else
            {
                i = 0;
            }
        }

        return projects;
    }

    /**
     * Locates an entity of the specified name.
     * @param componentName name of the component owning the requested entity (existing in local CFF file context)
     * @param entityTypeName entity type owning the requested entity
     * @param qualifiedName fully qualified name
     * @return an entity
     * @throws MAKException if anything goes down
     */
    public Entity find( final String componentName, final String entityTypeName, final String qualifiedName )
            throws MAKException
    {
        // Throws MAKException when the component is unknown.
        return getComponent( componentName ).find( entityTypeName, qualifiedName );
    }

    public ConfigurationProperties getConfigurationProperties()
    {
        final ConfigurationProperties cp = new ConfigurationProperties();
        cp.load( getPropertyStore() );

        return cp;
    }

    public Entity getEntity( final IFile file )
    {
        // Returns the first entity found, searching components in the system's listing order.
        // Returns null with no system or no match.
        for ( final Component component : getComponents() )
        {
            final Entity entity = component.getEntity( file );
            if ( entity != null )
            {
                return entity;
            }
        }

        return null;
    }

    public void setMAKCredentialsProvider( final MAKCredentialsProvider userCredentialsProvider )
    {
        // The provider is kept for systems created later in initM3System and passed on to the
        // current one if present.
        m_credentialsProvider = userCredentialsProvider;
        if ( m_movexSystem != null )
        {
            m_movexSystem.setMAKCredentialsProvider( m_credentialsProvider );
        }
    }

    public void store( final ProjectDescription description )
    {
        description.store( new ResourcePropertyStore( m_configProject ) );
    }

    public boolean hasBeenInitialized()
    {
        // This reflects only whether a credentials provider has been set, not whether a system
        // exists.
        if ( m_credentialsProvider != null )
        {
            return true;
        }
        return false;
    }

}
