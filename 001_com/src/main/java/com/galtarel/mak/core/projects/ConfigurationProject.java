/*
 * Represents the workspace project for a system's configuration, named from that system. create()
 * creates and opens the project, writes the system's configuration properties into it and adds a
 * src folder. store() is also used by the factory to write a ProjectDescription. Component
 * projects are derived from the system's component list, and identity depends on the project
 * handle alone.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.core.properties.storage.ResourcePropertyStore;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class ConfigurationProject extends AbstractProject {

  private static final int SCALE = 1000;

  private final MovexSystem m_m3system;
  private final IProject m_project;

  public ConfigurationProject(MovexSystem system) {
    m_m3system = system;
    String projectName = Projects.getConfigurationProjectName( m_m3system );
    m_project = getProject( projectName );
  }

  /**
   * The root must exist and be open before the src folder is made. A failure from either step is
   * rewrapped with the system id.
   */
  public void create(IProgressMonitor monitor) throws MAKException {
    try {
      createProjectRoot(monitor);
      createFolderStructure(monitor);
    } catch( MAKException  e ) {
      throw new MAKException( "Failed to create configuration project structure for " + m_m3system.getID(), e );
    }
  }

  private void createFolderStructure(IProgressMonitor monitor) throws MAKException {
    try {
      createFolder(m_project.getFolder("src"), monitor);
    } catch( CoreException e ) {
      throw new MAKException( "Failed to create folder structure for " + m_project, e );
    }
  }

  private void createProjectRoot(IProgressMonitor monitor) throws MAKException {
    try {
      // Two SCALE units: one to create the project and one to open it.
      monitor.beginTask("", SCALE*2);
      monitor.setTaskName("Creating configuration project");
      createProject(m_project, new SubProgressMonitor(monitor, SCALE));
      open(m_project, new SubProgressMonitor(monitor, SCALE));
      // The properties go into a store built on this project, and are written only after it has
      // been created and opened.
      store( m_m3system.getConfigurationProperties() );
    } catch( CoreException e ) {
      throw new MAKException( "Failed to create configuration project for " + m_m3system, e );
    } finally {
      monitor.done();
    }
  }

  public void store( MAKProperties properties ) {
    properties.store( getPropertyStore() );
  }

  private PropertyStore getPropertyStore() {
    return new ResourcePropertyStore( m_project );
  }

  public IProject getProject() {
    return m_project;
  }

  public String getName() {
    return m_project.getName();
  }

  /**
   * Reads the id from the system on each call, not from the copy stored in the project.
   */
  public String getId() {
    return m_m3system.getConfigurationProperties().getId();
  }

  /**
   * Builds new ComponentProject objects on every call from the system's current component list,
   * keeping its order. An empty list yields an empty array.
   */
  public ComponentProject[] getComponentProjects() {
    String[] components = m_m3system.listComponents();
    ComponentProject[] projects = new ComponentProject[components.length];

    for( int i = 0; i < components.length; i++ ) {
      projects[i] = new ComponentProject( this, components[i] );
    }

    return projects;
  }

  public MovexSystem getM3System() {
    return m_m3system;
  }

  /**
   * Only the project handle counts toward the hash and toward equality.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + ( ( m_project == null ) ? 0 : m_project.hashCode() );
    return result;
  }

  @Override
  public boolean equals( Object obj ) {
    if( this == obj )
      return true;
    if( obj == null )
      return false;
    if( getClass() != obj.getClass() )
      return false;
    ConfigurationProject other = (ConfigurationProject)obj;
    if( m_project == null ) {
      if( other.m_project != null )
        return false;
    } else if( !m_project.equals( other.m_project ) )
      return false;
    return true;
  }

  /**
   * Returns the same text as getName().
   */
  @Override
  public String toString() {
    return this.m_project.getName();
  }
}
