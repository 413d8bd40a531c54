/*
 * Adds a "Delete..." entry to the navigator menu when the selection represents at least one open
 * project. When run, it asks the user to save unsaved editors, then collects the selected entities
 * and a single project from the selection. It passes them to DeleteFromVerificationAreaWizard,
 * shown in a dialog. addToMenu passes the selection to selectionChanged before adding the entry,
 * and run reads it back through getStructuredSelection.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.wizards.deploy.DeleteFromVerificationAreaWizard;

import java.util.Iterator;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Undeploys files from the verification area.
 */
public final class DeleteFromVerificationAreaAction extends AbstractNavigatorAction {

	/**
	 * Constructs a new action
	 */
	public DeleteFromVerificationAreaAction() {
		super("Delete...");
	}

	/**
	 * @see AbstractNavigatorAction#run()
	 */
	public void run() {

		IStructuredSelection selection = getStructuredSelection();

		// saveAllEditors(true) prompts the user to save dirty editors and returns false on cancel,
		// so cancelling leaves the verification area untouched.
		if (!PlatformUI.getWorkbench().saveAllEditors(true)) {
			return;
		}

		Entity entities[] = getEntities(selection);
		Project project = getProject(selection);

		DeleteFromVerificationAreaWizard wizard = new DeleteFromVerificationAreaWizard(entities, project);
		WizardDialog wiz = new WizardDialog(getShell(), wizard);

		wiz.open();
	}

	/**
	 * Returns the project of the first TreeNode found in the selection and ignores any later
	 * nodes, so a selection spanning several projects yields only the first one's project. When no
	 * element is a TreeNode it returns null, and run hands that null to the wizard.
	 */
	private Project getProject(IStructuredSelection selection) {
		for (Iterator<Object> iterator = selection.iterator(); iterator.hasNext();) {
			Object obj = (Object) iterator.next();
			if (obj instanceof TreeNode) {
				return getProject((TreeNode) obj);
			}
		}
		return null;
	}

	/**
	 * @see AbstractNavigatorAction#addToMenu(IMenuManager)
	 */
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {

		if (hasAtLeastOneOpenProjectRepresented(selection)) {
			selectionChanged(selection);
			menu.add(this);
		}
	}

}
