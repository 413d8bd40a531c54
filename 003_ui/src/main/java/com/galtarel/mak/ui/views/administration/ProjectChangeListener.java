/*
 * Callback interface notified with the newly chosen project.
 */
package com.galtarel.mak.ui.views.administration;

import com.galtarel.mak.core.model.Project;

public interface ProjectChangeListener {
	public void projectChanged(Project project);
}
