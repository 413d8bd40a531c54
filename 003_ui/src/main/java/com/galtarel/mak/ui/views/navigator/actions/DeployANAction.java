/*
 * Offers a deploy entry whose label is "Commit A/N..." when LPD is enabled and "Deploy A/N..."
 * otherwise. When run, it asks the user to save dirty editors, then gives DeployWizard the
 * selected entities and every project known to ProjectRoot, with the flag set to true. The entry
 * appears only when the selection represents at least one open project.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.wizards.deploy.DeployWizard;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.ui.PlatformUI;

/**
 * Deploys entities in the current workbench selection.
 */
public final class DeployANAction extends AbstractNavigatorAction {
	
	private static final Logger LOGGER = Logger.getLogger(DeployANAction.class);

	/**
	 * Constructs the action
	 */
	public DeployANAction() {
		// The placeholder label is replaced at once; LPD is checked only here, so the label is
		// fixed when the action is built.
		super("");

		if (LPD.isEnabled()) {
			setText("Commit A/N...");
		} else {
			setText("Deploy A/N...");
		}
	}

	/**
	 * @see org.eclipse.jface.action.Action#run()
	 */
	public void run() {

		IStructuredSelection selection = getStructuredSelection();

		// Cancelling the save prompt aborts before any entity or project lookup.
		if (!PlatformUI.getWorkbench().saveAllEditors(true)) {
			return;
		}

		Entity entities[] = getEntities(selection);
		Project projects[] = getProjects();

		DeployWizard wizard = new DeployWizard(entities, projects, true);
		WizardDialog wiz = new WizardDialog(getShell(), wizard);
		wiz.open();
	}

	/**
	 * Lists all projects from ProjectRoot, not just the selected ones. A MAKException is logged
	 * and rethrown unchecked, so run stops after editors were saved and no wizard opens.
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
