/*
 * After saving the editors, opens DeployWizard with the selected entities and their projects. The
 * entry is added only when isMAKDevelopmentFromProperty is true and the selection contains
 * entities. It is enabled only when the selection holds nothing but entities.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.wizards.deploy.DeployWizard;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Performs check in of entities. 
 */
public final class CommitAction extends AbstractNavigatorAction {
	
	public CommitAction() {
		super("Commit...");
	}
	
	@Override
	public void run() {
		// With confirmation on, the user can decline to save. When saveAllEditors returns false,
		// the commit is dropped before any wizard opens.
		if (!PlatformUI.getWorkbench().saveAllEditors(true)) {
			return;
		}
		
		IStructuredSelection selection = getStructuredSelection();
		Entity[] entities = getEntities(selection);
		Project[] projects = getProjects(selection);
		
		
		DeployWizard wizard = new DeployWizard(entities, projects, false, true);
		WizardDialog wiz = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		wiz.open();
	}
	
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		if (LPD.isMAKDevelopmentFromProperty() && isInSelection(selection, MAKUICst.ENTITY)) {
			selectionChanged(selection);
			menu.add(this);
		}		
	}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		boolean enable = super.updateSelection(selection);
		if (enable) {
			enable = isExclusivelySelected(selection, MAKUICst.ENTITY);
		}
		return enable;
	}

}
