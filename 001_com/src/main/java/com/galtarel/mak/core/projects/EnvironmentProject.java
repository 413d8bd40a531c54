/*
 * Creates and opens the one workspace project bound to a Movex system, and builds its folder
 * layout. The constructor scans workspace projects for one whose stored environment id matches the
 * system's id. create then makes the project root if none was found, adds a folder per component
 * with a folder per entity type inside each, and copies changed UI site data into the project's
 * property store. Each step wraps MAKException failures with its own message and closes its
 * progress monitor in a finally block. Equality and hash code depend only on the underlying
 * project handle.
 */
package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.ui.MovexUISiteList;
import com.galtarel.mak.core.properties.MAKProperties;
import com.galtarel.mak.core.properties.storage.EnvironmentPropertyStore;
import com.galtarel.mak.core.properties.storage.PropertyStore;
import com.galtarel.mak.util.MAKException;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

/**
 * This is the starting point for all features for creating, synchronizing and
 * manipulating contents for the aggregated 'environment project'. We do have
 * one environment project per movex system, i.e. no two systems are currently
 * supported.
 * 
 */
public final class EnvironmentProject extends AbstractProject {

	/**
	 * Units of progress work given to each sub-step that receives a SubProgressMonitor.
	 */
	private static final int SCALE = 1000;
	private MovexSystem m_system;
	private IProject m_project;

	public EnvironmentProject(final MovexSystem system) {
		m_system = system;
		EnvironmentProperties properties = m_system.getEnvironmentProperties();
		// m_project stays null when no workspace project carries this environment id, and
		// createProjectRoot uses that null to decide whether to look up or create the project by
		// name.
		m_project = findExistingProject(properties.getId());
	}

	/**
	 * Creates the environment project root and its folder structure.
	 * @param monitor
	 * @throws MAKException
	 */
	public void create(IProgressMonitor monitor) throws MAKException {
		
		try {
			begin(monitor, "Creating environment project", 2*SCALE);
			createProjectRoot(monitor);
			createFolderStructure(monitor);
			PropertyStore storage = getPropertyStore();
			MovexUISiteList uiSites = m_system.getMovexUISites();
			// UI sites are written only when changed, then loaded back from the same store so that
			// Project.getUISites for this project reflects what was just stored.
			if (uiSites.isDirty()) {
				uiSites.store(storage);
				Project.getUISites(m_project).load(storage);
			}
		} catch (MAKException e) {
			throw new MAKException("Failed to create environment project", e);
		} finally {
			monitor.done();
		}
		
	}
	
	private void createFolderStructure(final IProgressMonitor monitor) throws MAKException {

		try {
			String[] components = m_system.listComponents();
			// Work is 2000 units per component, one SCALE for creating the component folder and
			// one for its type folders; for example, three components give 6000 units.
			begin(monitor, "Creating folder structure", 1000*components.length*2);
			for (int i = 0; i < components.length; i++) {
				IFolder folder = m_project.getFolder(components[i]);
				// An existing component folder is kept as is, but its type folders are still
				// created, so createTypeFolders runs for every component.
				if (!folder.exists()) {
					createFolder(folder, new SubProgressMonitor(monitor, SCALE));
				}
				createTypeFolders(folder, new SubProgressMonitor(monitor, SCALE));
			}			
		} catch (MAKException e) {
			throw new MAKException("Failed to create folder structure for " + m_project, e);
		} finally {
			monitor.done();
		}
		
	}
	
	private void createProjectRoot(IProgressMonitor monitor) throws MAKException {
		
		try {
			begin(monitor, "Creating project root", SCALE*2);
			// created records whether this call made the project, so environment properties are
			// written only into a fresh project and never over an existing one's.
			boolean created = false;
			if (m_project == null) {
				String projectName = Projects.getEnvironmentProjectName(m_system);
				m_project = getProject(projectName);
				if (!m_project.exists()) {
					createProject(m_project, new SubProgressMonitor(monitor, SCALE));
					created = true;
				}				
			}
			// The project is opened whether it was found by the constructor, fetched by name, or
			// just created.
			open(m_project, new SubProgressMonitor(monitor, SCALE));
			if (created) {
				EnvironmentProperties properties =  m_system.getEnvironmentProperties();
				store(properties);				
			}
		} catch (MAKException e) {
			throw new MAKException("Failed to create project root for " + m_system.getEnvironmentProperties().getId(), e);
		} finally {
			monitor.done();
		}
		
	}

	private void store(final MAKProperties properties) {
		properties.store(getPropertyStore());
	}
	
	private PropertyStore getPropertyStore() {
		// A new store is built on each call around the current m_project, so this needs m_project
		// set by the constructor or by createProjectRoot first.
		return new EnvironmentPropertyStore(m_project);
	}
	
	private IProject findExistingProject(final String id) {

		// Loads environment properties from each workspace project and returns the first whose id
		// equals the given id; returns null when none match, including for an empty workspace.
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (int i = 0; i < projects.length; i++) {
			IProject project = projects[i];
			EnvironmentProperties oldEnvProperties = new EnvironmentProperties();
			PropertyStore storage = new EnvironmentPropertyStore(project);
			oldEnvProperties.load(storage);
			if (oldEnvProperties.getId().equals(id)) {
				return project;
			}
		}
		return null;
	}

	private void createTypeFolders(final IFolder componentFolder, final IProgressMonitor monitor) throws MAKException {
		
		try {
			String[] types = ProjectRoot.getTypeNames();
			// Each entity type gets one SCALE of work under this component folder.
			begin(monitor, "Creating type folders", types.length*SCALE);
			for (int i = 0; i < types.length; i++) {
				createFolder(componentFolder.getFolder(types[i]), new SubProgressMonitor(monitor, SCALE));
			}
		} catch (CoreException e) {
			throw new MAKException("Failed to create type folders under " + componentFolder, e);
		} finally {
			monitor.done();
		}
	}
	
	public IFolder getFolder(final IPath path) {
		return m_project.getFolder(path);
	}
	
	public IProject getProject() {
		return m_project;
	}
	
	
	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Only m_project takes part, matching equals; a null project hashes to 31*1+0 = 31.
		result = prime * result + ((m_project == null) ? 0 : m_project.hashCode());
		return result;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		EnvironmentProject other = (EnvironmentProject) obj;
		// Two instances whose projects are both null count as equal, whatever their systems.
		if (m_project == null) {
			if (other.m_project != null) {
				return false;
			}
		} else if (!m_project.equals(other.m_project)) {
			return false;
		}
		return true;
	}

}
