package com.galtarel.mak.core.projects;

import com.galtarel.mak.core.movex.MovexSystem;

/**
 * 
 * This interface defines what each project factory must implement.
 *
 * @see Projects
 */
public interface ProjectFactory {

	/**
	 * This method is used for creating the projects necessary for development.
	 * @param system The Movex system description
	 * @param details 
	 * @param userID
	 */
	void create(final MovexSystem system, final ProjectDescription details, final String userID);
	
	/**
	 * Sets the newly-synchronized or updated class path into the given project
	 * @param cfgProject
	 * @param addCoreEntities
	 * @param downloadSources
	 */
	void setClasspath(final ConfigurationProject cfgProject, boolean addCoreEntities, final boolean downloadSources);
}
