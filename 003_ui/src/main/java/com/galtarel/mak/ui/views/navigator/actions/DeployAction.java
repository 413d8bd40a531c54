/*
 * Shows a "Deploy..." entry when the selection contains an entity, and enables it only when the
 * selection holds nothing but entities. When run, it saves dirty editors first and then reads the
 * selection. It passes the selection's entities and projects to DeployWizard with the flag set to
 * false. The dialog is parented on the active workbench window's shell.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.wizards.deploy.DeployWizard;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Deploys entities in the current workbench selection.
 */
public final class DeployAction extends AbstractNavigatorAction {

	/**
	 * Constructs the action
	 */
	public DeployAction() {
		super("Deploy...");
	}

	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {

		// Saving happens before the selection is read; returning here on cancel opens nothing.
		if (!PlatformUI.getWorkbench().saveAllEditors(true)) {
			return;
		}

		IStructuredSelection selection = getStructuredSelection();

		Entity entities[] = getEntities(selection);
		Project projects[] = getProjects(selection);

		DeployWizard wizard = new DeployWizard(entities, projects, false);
		// Uses the active workbench window's shell rather than getShell as the dialog parent.
		WizardDialog wiz = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		wiz.open();
	}

	/**
	 * @see AbstractNavigatorAction#addToMenu(IMenuManager)
	 */
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {

		if (isInSelection(selection, MAKUICst.ENTITY)) {
			selectionChanged(selection);
			menu.add(this);
		}
	}

	/**
	 * @see AbstractNavigatorAction#updateSelection(IStructuredSelection)
	 */
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		// The exclusive-entity check runs only when the base check passes, so both must hold; for
		// example, an entity mixed with a folder leaves the action disabled.
		boolean enable = super.updateSelection(selection);

		if (enable) {
			enable = isExclusivelySelected(selection, MAKUICst.ENTITY);
		}

		return enable;
	}

}
