/*
 * Opens CreateMCEWizard in a modal dialog and passes it the whole current selection. The entry is
 * added only when isMovexSystemDevelopment is false for the selection, which is the reverse of the
 * condition used by CloseANAction.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.wizards.export.CreateMCEWizard;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;

public final class CreateMCEAction extends AbstractNavigatorAction {
	
	public CreateMCEAction() {
		super("Create MCE Package...");
	}
	
	@Override
	public void run() {
		IStructuredSelection selection = getStructuredSelection();
		Wizard wizard = new CreateMCEWizard(selection);
		WizardDialog dlg = new WizardDialog(getShell(), wizard);
		dlg.open();	
	}
	
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		if (!isMovexSystemDevelopment(selection)) {
			selectionChanged(selection);
			menu.add(this);
		}
	}
}
