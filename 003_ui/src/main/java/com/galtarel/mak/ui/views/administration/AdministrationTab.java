/*
 * Contract for one administration tab: it receives project changes, refreshes, and handles the
 * shared filter action.
 */
package com.galtarel.mak.ui.views.administration;

import com.galtarel.mak.core.model.Project;

import org.eclipse.jface.action.Action;

public interface AdministrationTab extends ProjectChangeListener {
	public void refresh();
	public void projectChanged(Project project);
	public void handleFilterAction(Action filterAction);

}
