/*
 * Adds a "Deploy..." entry, shown when the selection represents at least one open project. When
 * run, it asks the user to save dirty editors, then passes the selected entities and every project
 * from ProjectRoot to DeployToVerificationAreaWizard. If the project list cannot be read, the
 * error is logged and rethrown unchecked.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.wizards.deploy.DeployToVerificationAreaWizard;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Deploys entities in the current workbench selection.
 */
public final class DeployToVerificationAreaAction extends AbstractNavigatorAction {
	
	private static final Logger LOGGER = Logger.getLogger(DeployToVerificationAreaAction.class);

	/**
	 * Constructs the action
	 */
	public DeployToVerificationAreaAction() {
		super("Deploy...");
	}

	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {

		IStructuredSelection selection = getStructuredSelection();

		// A false result means the user cancelled saving, so no wizard is shown.
		if (!PlatformUI.getWorkbench().saveAllEditors(true)) {
			return;
		}

		Entity entities[] = getEntities(selection);
		// Projects come from ProjectRoot, not from the selection, so the wizard receives them all.
		Project project[] = getProjects();

		DeployToVerificationAreaWizard wizard = new DeployToVerificationAreaWizard(entities, project);
		WizardDialog wiz = new WizardDialog(getShell(), wizard);
		wiz.open();
	}

	/**
	 * A MAKException is logged and rethrown as a RuntimeException, ending run before the wizard
	 * opens.
	 */
	private Project[] getProjects() {

		try {
			return ProjectRoot.getInstance().getProjects().toArray(new Project[0]);
		} catch (MAKException e) {
			
			LOGGER.error(e);
			
			throw new RuntimeException(e);
		}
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
