/*
 * Opens CloseANWizard in a modal dialog for the entities in the navigator selection. The entry
 * appears only when isMovexSystemDevelopment holds for the selection and it yields at least one
 * entity.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.ui.wizards.deploy.CloseANWizard;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

public final class CloseANAction extends AbstractNavigatorAction {
	
	public CloseANAction() {
		super("Close A/N...");
	}
	
	@Override
	public void run() {
		IStructuredSelection selection = getStructuredSelection();
		Entity[] entities = getEntities(selection);
		Wizard wizard = new CloseANWizard(entities);
		WizardDialog dlg = new WizardDialog(getShell(), wizard);
		dlg.open();	
	}
	
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		if (isMovexSystemDevelopment(selection) && onlyOneEntitySelected(selection)) {
			selectionChanged(selection);
			menu.add(this);
		}
	}
	
	/**
	 * Returns true when getEntities yields one or more entities, so a selection with several
	 * entities also passes, and false when it yields none.
	 */
	private boolean onlyOneEntitySelected(IStructuredSelection selection) {
		Entity[] entities = getEntities(selection);
		if (entities.length >= 1) {
			return true;
		}
		return false;
	}
}
