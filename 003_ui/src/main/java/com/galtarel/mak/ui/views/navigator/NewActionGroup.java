package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.ui.views.navigator.actions.NewEntityAction;
import com.galtarel.mak.ui.views.navigator.actions.NewProgramAction;
import com.galtarel.mak.ui.views.navigator.actions.NewProjectAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * The "New" sub menu contains different files that can be created
 * in the mdp project. The content of the menu is adjusted depending
 * on the selected item (entity related).
 */
public final class NewActionGroup extends AbstractActionGroup {

	private NewEntityAction m_newEntityAction = new NewEntityAction();

	private NewProgramAction m_newProgramByWizardAction;

	private NewProjectAction m_newProjectAction;

	/**
	 * Constructor for NewActionGroup.
	 */
	public NewActionGroup() {

		// Create actions here and set them when context changes
		if (!LPD.isEnabled()) {
			// This action is null when LPD is enabled, and addEntityRelated only touches it when
			// LPD is disabled.
			m_newProgramByWizardAction = new NewProgramAction();
		}

		m_newProjectAction = new NewProjectAction();

	}

	/**
	 * Fill the context menu
	 * 
	 * @param menu
	 *            The contextMenu part that already contains other
	 *            submenu with separator and sub-contributions
	 */
	public void fillContextMenu(IMenuManager menu) {
		// A new "New" sub menu is built on every fill, because the navigator's menu manager
		// removes all items each time it is shown.
		super.fillContextMenu(menu);
		IStructuredSelection selection = (IStructuredSelection) getContext().getSelection();

		// Creating a sub menu called "New"
		IMenuManager subMenu = new MenuManager("New");

		// Filling the sub menu with its menu items
		addEntityRelated(subMenu, selection);
		// The project item is added regardless of project state, so the sub menu is offered even
		// when no entity items qualify.
		m_newProjectAction.addToMenu(subMenu, selection);

		// Adding the new sub menu to the "main" menu
		menu.add(subMenu);
	}

	/**
	 * Add the entity specific menuItems to the context menu.
	 * 
	 * @param subMenu
	 *            IMenuManager.
	 * @param selection
	 *            the current selection (can be of mixed type).
	 */
	private void addEntityRelated(IMenuManager subMenu, IStructuredSelection selection) {
		// The entity items are offered only when hasAtLeastOneOpenProject() returns true.
		if (hasAtLeastOneOpenProject()) {
			m_newEntityAction.addToMenu(subMenu, selection);

			if (!LPD.isEnabled()) {
				// This guard must match the constructor's, or this dereferences a null action
				// under LPD.
				m_newProgramByWizardAction.addToMenu(subMenu, selection);
			}
		}
	}
}
