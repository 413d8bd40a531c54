/*
 * Shared helpers for workspace project types: resolve a project handle by name, create and open
 * projects, create folders, and start a progress task. Each create or open helper turns a
 * CoreException into a MAKException and calls done() on the monitor it gets in a finally block, so
 * callers pass a fresh sub-monitor for each call.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractProject {


  /**
   * Creation is skipped when the folder already exists. The two true flags are force and local.
   */
  protected final void createFolder( IFolder folder, IProgressMonitor monitor ) throws MAKException {
    try {
      if( !folder.exists() ) {
        folder.create( true, true, monitor );
      }
    } catch( CoreException e ) {
      throw new MAKException( "Failed to create folder " + folder, e );
    } finally {
      monitor.done();
    }
  }

  /**
   * Returns only a handle, so the project need not exist in the workspace yet.
   */
  protected final IProject getProject( String projectName ) {
    IWorkspaceRoot workspaceRoot = ResourcesPlugin.getWorkspace().getRoot();
    IProject project = workspaceRoot.getProject( projectName );
    return project;
  }

  protected final void createProject( IProject project, IProgressMonitor monitor ) throws MAKException {
    try {
      if( !project.exists() ) {
        project.create( monitor );
      }
    } catch( CoreException e ) {
      throw new MAKException( "Failed to create project " + project, e );
    } finally {
      monitor.done();
    }
  }

  protected final void open( IProject project, IProgressMonitor monitor ) throws MAKException {
    try {
      project.open( monitor );
    } catch( CoreException e ) {
      throw new MAKException( "Failed to open project " + project, e );
    } finally {
      monitor.done();
    }
  }

  /**
   * The main task name is left empty and the visible text is set separately through setTaskName.
   */
  protected final void begin(IProgressMonitor monitor, String text, int scale) {
    monitor.beginTask("", scale);
    monitor.setTaskName(text);
  }

  /**
   * Declared abstract so that every subclass must define its own identity.
   */
  @Override
  public abstract int hashCode();

  @Override
  public abstract boolean equals(Object obj);
}
