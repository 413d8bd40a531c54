/*
 * Represents the workspace project for one component of a configuration, named from the
 * configuration project name and the component. create() first creates and opens the project and
 * stores its component properties (name and configuration id). It then adds a src folder and, for
 * every entity type, a folder linked to <component>/<entityType> inside the environment project.
 * Identity depends on the project handle alone.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.core.properties.storage.ResourcePropertyStore;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.SubProgressMonitor;

public final class ComponentProject extends AbstractProject {

  private static final int SCALE = 1000;

  private final String m_component;
  private final ConfigurationProject m_cfgProject;
  private final IProject m_project;

  /**
   * Only resolves a handle; nothing is created in the workspace until create() is called.
   */
  public ComponentProject( ConfigurationProject cfgProject, String component ) {
    m_cfgProject = cfgProject;
    m_component = component;
    String projectName = Projects.getComponentProjectName( m_cfgProject.getName(), m_component );
    m_project = getProject( projectName );
  }

  public void create(IProject envProject, IProgressMonitor monitor) throws MAKException {
    try {
      monitor.beginTask("", SCALE*2);
      // The project must exist and be open before folders and links can be made inside it.
      createProjectRoot(new SubProgressMonitor(monitor, SCALE));
      createFolderStructure(envProject, new SubProgressMonitor(monitor, SCALE));
    } catch( MAKException e ){
      throw new MAKException( "Failed to create component project structure for " + m_component, e );
    } finally {
      monitor.done();
    }
  }

  private void createProjectRoot(IProgressMonitor monitor) throws MAKException {
    createProject(m_project, new SubProgressMonitor(monitor, SCALE));
    open(m_project, new SubProgressMonitor(monitor, SCALE));
    ComponentProperties properties = new ComponentProperties();
    properties.setName( m_component );
    properties.setConfigurationId( m_cfgProject.getId() );
    store( properties );
  }

  private void createFolderStructure(IProject envProject, IProgressMonitor monitor) throws MAKException {
    try {
      String[] entityTypes = ProjectRoot.getTypeNames();
      monitor.beginTask("", (SCALE*entityTypes.length + 1));
      monitor.setTaskName("Creating folder structure");
      // src is a real folder, while the entity-type folders added below are links.
      createFolder(m_project.getFolder("src"), new SubProgressMonitor(monitor, SCALE));

      for( String entityType : entityTypes ) {
        createLink(envProject, m_project.getFolder( entityType ), new SubProgressMonitor(monitor, SCALE) );
      }
     
    } catch( CoreException e ) {
      throw new MAKException( "Failed to create folder structure for " + m_project, e );
    } finally {
      monitor.done();
    }
  }

  /**
   * An existing folder, linked or not, is left unchanged. A new link points at the location of
   * envProject/<component>/<folder name> and uses no creation flags (0).
   */
  private void createLink( IProject envProject, IFolder folder, IProgressMonitor monitor ) throws CoreException {
    if( !folder.exists() ) {
      folder.createLink( envProject.getFolder( new Path( m_component ).append( folder.getName() ) ).getLocation(), 0, monitor );
    }
  }

  private void store( MAKProperties properties ) {
    properties.store( getPropertyStore() );
  }

  /**
   * A new store is built on each call, bound to this component's project.
   */
  private PropertyStore getPropertyStore() {
    return new ResourcePropertyStore( m_project );
  }

  public IProject getProject() {
    return m_project;
  }

  public String getComponent() {
    return m_component;
  }

  public MovexSystem getM3System() {
    return m_cfgProject.getM3System();
  }

  /**
   * Only the project handle counts, so two instances for the same project are equal even if they
   * were built from different ConfigurationProject objects.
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
    ComponentProject other = (ComponentProject)obj;
    if( m_project == null ) {
      if( other.m_project != null )
        return false;
    } else if( !m_project.equals( other.m_project ) )
      return false;
    return true;
  }

}
