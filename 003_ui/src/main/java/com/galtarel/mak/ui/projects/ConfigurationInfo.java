package com.galtarel.mak.ui.projects;

import com.galtarel.mak.core.model.Project;

import java.util.List;

/**
 * The information needed when creating a configuration.
 */
public interface ConfigurationInfo {

	/**
	 * Gets the project for the configuration
	 * 
	 * @return The project.
	 */
	Project getProject();

	/**
	 * Get the classpath and viewpath when used in the configuration
	 * 
	 * @return A list with PathInfo objects
	 * @see com.galtarel.mak.ui.projects.PathInfo
	 */
	List getPathInfo();
}
