package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.ui.views.navigator.actions.DeleteFromVerificationAreaAction;
import com.galtarel.mak.ui.views.navigator.actions.DeployToVerificationAreaAction;
import com.galtarel.mak.ui.views.navigator.actions.VerifyFromVerificationAreaAction;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

/**
 * Defines the actions to be shown in the "Verification Area" context sub menu
 */
public final class VerificationAreatActionGroup extends AbstractActionGroup {

	private DeployToVerificationAreaAction m_deployToVerificationAreaAction;
	private DeleteFromVerificationAreaAction m_deleteFromVerificationAreaAction;
	private VerifyFromVerificationAreaAction m_verifyFromVerificationAreaAction;
	

	/**
	 * Creates a new instance of this class
	 */
	public VerificationAreatActionGroup() {
		
		// The actions are built once here and reused every time the menu is filled, whether or not
		// the LPD is enabled.
		m_deployToVerificationAreaAction = new DeployToVerificationAreaAction();
		m_deleteFromVerificationAreaAction = new DeleteFromVerificationAreaAction();
		m_verifyFromVerificationAreaAction = new VerifyFromVerificationAreaAction();
	} //End of constructor
	
	
	/** 
	 * {@inheritDoc}
	 */
	public void fillContextMenu(IMenuManager menu) {
		
		super.fillContextMenu(menu);

		IStructuredSelection selection = (IStructuredSelection)this.getContext().getSelection();
		IMenuManager subMenu = new MenuManager("Verification Area");

		//Only show these menu items if there are open projects in the workspace
		if(hasAtLeastOneOpenProject()) {

			//Add the action(s) to the sub menu
			m_deployToVerificationAreaAction.addToMenu(subMenu, selection);
			// Items appear in the order they are added: deploy, then verify, then delete.
			m_verifyFromVerificationAreaAction.addToMenu(subMenu, selection);
			m_deleteFromVerificationAreaAction.addToMenu(subMenu, selection);
		}
		
		//Add the sub menu to the menu
		if(LPD.isEnabled() && !subMenu.isEmpty()) {

			// The sub menu is shown only when the LPD is enabled and at least one action added an
			// item.
			menu.add(subMenu);
		}
	} //End of method fillContextMenu

} //End of class VerificationAreatActionGroup
