/*
 * Base for project factories that build the workspace layout for a system: an environment project,
 * a configuration project and one component project per listed component, and then set their build
 * paths. Both public entry points schedule a WorkspaceJob, so the work runs asynchronously, and
 * create() ends by calling setClasspath(), which schedules a second job. Subclasses supply the
 * project type, per-project initialization and the two classpath setters. The field set by
 * setClasspath() is read back by subclasses through isUseSourceAttachment(). The class also holds
 * helpers for natures, fix folders and classpath ordering.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.MAKProjectNature;
import com.galtarel.mak.core.m3.classpath.Classpath;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexCst;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.profiling.Profiler;
import com.galtarel.mak.core.properties.storage.EnvironmentPropertyStore;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.util.MAKException;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.resources.WorkspaceJob;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.core.runtime.jobs.Job;

abstract class AbstractProjectFactory implements ProjectFactory {

  protected static final Logger LOGGER = Logger.getLogger( AbstractProjectFactory.class );
  /**
   * The plug-in bundle's symbolic name, used as the plug-in id of the shared OK status.
   */
  protected static final String ID = MAKCorePlugin.getDefault().getBundle().getSymbolicName();
  protected static final Status OK = new Status(Status.OK, ID, Status.OK, "Done", null);
  protected static final int SCALE = 1000;
  
  private boolean m_useSourceAttachment;
  
  @Override
  public final void create( final MovexSystem system, final ProjectDescription description, final String jobText ) {
    Job job = new WorkspaceJob( jobText ) {
      public IStatus runInWorkspace( IProgressMonitor monitor ) throws CoreException {
        try {
          // Four SCALE units: the environment project, the configuration project, its
          // initialization, and all component projects together.
          monitor.beginTask("", SCALE * 4);
          Profiler.start( "CREATE_PROJECT", "Create project" );
          // The type is set before the description is stored into the configuration project below,
          // so the stored copy includes it.
          description.setProjectType(getProjectType());
          EnvironmentProject envProject = new EnvironmentProject(system);
          envProject.create(new SubProgressMonitor(monitor, SCALE));
          ConfigurationProject cfgProject = new ConfigurationProject( system );
          cfgProject.create( new SubProgressMonitor(monitor, SCALE) );
          initialize(system, cfgProject.getProject(), new SubProgressMonitor(monitor, SCALE));
          cfgProject.store( description );
          // Leftover component projects are closed before the active ones are created, using the
          // configuration project's current component list.
          closeNonActiveComponentProjects( cfgProject );
          ComponentProject[] cmpProjects = cfgProject.getComponentProjects();
          AbstractProjectFactory.this.create(system, envProject, cmpProjects, new SubProgressMonitor(monitor, SCALE));
          setClasspath( cfgProject, description.isUseLocalCache(), description.isUseSourceAttachment() );
          return Status.OK_STATUS;
        } catch( MAKException e ) {
          LOGGER.error( "Failed to create project for " + system, e );
          return new Status( Status.ERROR, MAKCorePlugin.getDefault().getPluginName(), "Failed to create project", e );
        } finally {
          Profiler.stop( "CREATE_PROJECT" );
        }
      }
    };

    job.schedule();
  }

  /**
   * Closes each workspace project whose name starts with the configuration project name plus an
   * underscore and is not among the current component projects. For example, with configuration
   * ABC, projects ABC_X (listed) and ABC_Y (not listed), only ABC_Y is closed. A CoreException
   * ends the loop at that point and is only logged.
   */
  protected final void closeNonActiveComponentProjects( ConfigurationProject cfgProject ) {
    try {
      IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
      IProject[] projects = workspaceRoot.getProjects();
      String namePrefix = cfgProject.getProject().getName() + "_";
      ComponentProject[] cmpProjects = cfgProject.getComponentProjects();

      for( int i = 0; i < projects.length; i++ ) {
        if( projects[i].getName().startsWith( namePrefix ) && !isActiveComponent( projects[i], cmpProjects ) ) {
          projects[i].close( new NullProgressMonitor() );
        }
      }

    } catch( CoreException e ) {
      LOGGER.error( "Failed to close non active projects belonging to " + cfgProject, e );
    }
  }

  /**
   * Matching uses IProject equality, that is, the same workspace project.
   */
  private boolean isActiveComponent( IProject project, ComponentProject[] cmpProjects ) {
    for( ComponentProject componentProject : cmpProjects ) {
      if( componentProject.getProject().equals( project ) ) {
        return true;
      }
    }

    return false;
  }

  protected final boolean isUseSourceAttachment() {
    return m_useSourceAttachment;
  }

  @Override
  public final void setClasspath(final ConfigurationProject cfgProject, final boolean useLocalCache, boolean useSourceAttachment) {
    // This is stored on the factory before the job runs, so subclass classpath code can read it
    // through isUseSourceAttachment(). A later call overwrites it.
    m_useSourceAttachment = useSourceAttachment;
    Job job = new WorkspaceJob( "Updating project build path" ) {
      public IStatus runInWorkspace( IProgressMonitor monitor ) {
        try {
          Profiler.start( "SET_BUILDPATH", "Setting project build path" );
          monitor.beginTask("", IProgressMonitor.UNKNOWN);
          MovexSystem system = cfgProject.getM3System();
          system.setUseLocalCache(useLocalCache);
          
          // The local cache is refreshed before the classpath object is fetched, so the classpath
          // reflects the updated cache.
          if (useLocalCache) {
            monitor.subTask("Updating local cache");
            system.updateLocalCache();  
          }
          ComponentProject[] cmpProjects = cfgProject.getComponentProjects();
          Classpath m3Classpath = system.getClasspathObject();
          setClasspath(cmpProjects, m3Classpath );
          // The configuration project's build path is derived from the first component project, so
          // the system must list at least one component.
          setClasspath(cfgProject, cmpProjects[0].getProject() );
          return Status.OK_STATUS;
        } finally {
          monitor.done();
          Profiler.stop( "SET_BUILDPATH" );
        }
      }
    };

    job.schedule();
  }

  protected abstract void setClasspath(ComponentProject[] cmpProjects, Classpath m3Classpath);

  protected abstract void setClasspath(ConfigurationProject cfgProject, IProject project);

  /**
   * Creates and then initializes each component project in list order. The first failure stops the
   * remaining components and is rewrapped with a general message.
   */
  protected void create( MovexSystem system, EnvironmentProject envProject, ComponentProject[] cmpProjects, IProgressMonitor monitor) throws MAKException {
    try{
      for( ComponentProject componentProject : cmpProjects ) {
        componentProject.create( envProject.getProject(), new SubProgressMonitor(monitor, SCALE) );
        initialize( system, componentProject.getProject(), new SubProgressMonitor(monitor, SCALE) );
      }
    } catch( MAKException e ) {
      throw new MAKException( "Failed to create component projects", e );
    }
  }
  
  /**
   * Copies the array into a new mutable list in the same order.
   */
  protected List<M3ClassPathEntry> asList( M3ClassPathEntry[] paths ) {
    List<M3ClassPathEntry> list = new ArrayList<M3ClassPathEntry>( paths.length );
    
    for(M3ClassPathEntry path : paths ) {
      list.add( path );
    }
    
    return list;
  }

  protected abstract void initialize( MovexSystem system, IProject project, IProgressMonitor monitor ) throws MAKException;

  protected final ComponentProject[] getComponentProjects( ConfigurationProject cfgProject, String[] components ) {
    ComponentProject[] projects = new ComponentProject[components.length];
  
    for( int i = 0; i < components.length; i++ ) {
      projects[i] = new ComponentProject( cfgProject, components[i] );
    }
  
    return projects;
  }

  /**
   * Only the FieldHelp and Language entity types get no builder. Any other name, including an
   * unknown one, returns true.
   */
  protected boolean hasBuilder( String entityType ) {
    if( entityType.equals( "FieldHelp" ) || entityType.equals( "Language" ) ) {
      return false;
    }

    return true;
  }

  /**
   * Scans every workspace project and loads its stored environment properties. On the first
   * project whose id equals the system's, it overwrites that project's stored properties with the
   * system's current ones and returns it. It returns null when no project matches.
   */
  protected IProject getEnvironmentProject( MovexSystem movexSystem ) {
    EnvironmentProperties newEnvProperties = movexSystem.getEnvironmentProperties();

    for( IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects() ) {
      EnvironmentProperties oldEnvProperties = new EnvironmentProperties();
      PropertyStore storage = new EnvironmentPropertyStore( project );
      oldEnvProperties.load( storage );

      if( oldEnvProperties.getId().equals( newEnvProperties.getId() ) ) {
        newEnvProperties.store( storage );
        return project;
      }
    }

    return null;
  }

  protected abstract Projects.ProjectType getProjectType();
  
  protected final void addMAKNature( IProject project, IProgressMonitor monitor ) throws MAKException {
    addNature( project, MAKProjectNature.MAK_NATURE, monitor );
  }

  /**
   * Appends the nature id to the end of the existing list only when it is absent, so [a, b]
   * becomes [a, b, n] and a repeat call changes nothing. done() is called on the monitor either
   * way.
   */
  protected void addNature( IProject project, String nature, IProgressMonitor monitor ) throws MAKException {
    try {
      if( !hasNature( project, nature ) ) {
        IProjectDescription description = project.getDescription();
        String[] natures = description.getNatureIds();
        String[] newNatures = new String[natures.length + 1];
        System.arraycopy( natures, 0, newNatures, 0, natures.length );
        newNatures[natures.length] = nature;
        description.setNatureIds( newNatures );
        project.setDescription( description, monitor );
      }
    } catch( CoreException e ) {
      throw new MAKException( "Failed to add MAK nature to " + project, e );
    } finally {
      monitor.done();
    }
  }

  private boolean hasNature( IProject project, String aNature ) throws MAKException {
    try {
      IProjectDescription description = project.getDescription();
      String[] natures = description.getNatureIds();

      for( String nature : natures ) {
        if( nature.equals( aNature ) ) {
          return true;
        }
      }

      return false;
    } catch( CoreException e ) {
      throw new MAKException( "Failed to check existence of nature " + aNature + " on " + project, e );
    }
  }

  /**
   * Uses the second-to-last path segment as the folder name, so .../X/classes gives X. If that
   * name is one of the fix folders, the full path is created with mkdirs: the method returns true,
   * or throws MAKException when mkdirs reports false. For any other name nothing is created and it
   * returns false.
   */
  protected boolean createFixFolder( IPath classpath ) throws MAKException {
    String name = classpath.segment( classpath.segmentCount() - 2 );

    for( String fixFolder : MovexCst.getFixFolders() ) {
      if( fixFolder.equals( name ) ) {
        if( classpath.toFile().mkdirs() ) {
          return true;
        }

        throw new MAKException( "Could not create folder " + classpath.toOSString() );
      }
    }

    return false;
  }

  /**
   * Walks the list from the end toward the start and considers only entries accepted by
   * isComponentPath whose component parses to non-null. Once an entry for the given component is
   * seen, the next earlier entry for a different component gives the result. For example, with
   * component paths A at 0, B at 1 and C at 2, component C sets found at index 2 and returns 1.
   * Returns -1 if the component is absent or no other component precedes it.
   */
  protected final int findIndexOfNextComponentInClasspath(MovexSystem system, String component, List<M3ClassPathEntry> classPath) {
    boolean found = false;
    int indexOfNextComponent = -1;
    
    for( int i = classPath.size() - 1; i >= 0; i-- ) {
      IPath path = classPath.get( i ).getOriginalPath();
      if(isComponentPath(path)) {
        String componentInPath = system.parseComponentFromPath( path );
        if(component.equals(componentInPath)) {
          found = true;
        } else if(componentInPath != null && found) {
          indexOfNextComponent = i;
          break;
        }
      }
    }
    
    return indexOfNextComponent;
  }

  /**
   * Accepts Windows-style paths that contain a backslash followed by bindbg and rejects any path
   * containing a \FND\ directory. For example, C:\m3\bindbg\X passes but C:\m3\FND\bindbg does
   * not.
   */
  private boolean isComponentPath( IPath path ) {
    if(path.toOSString().matches( ".*\\\\bindbg.*" ) &&  !path.toOSString().matches( ".*\\\\FND\\\\.*" ) )
      return true;
    return false;
  }
}
