package com.galtarel.mak.ui.views.navigator;

import com.galtarel.mak.core.model.ProjectRoot;
import com.galtarel.mak.ui.views.navigator.actions.ReplaceWithLatestAction;
import com.galtarel.mak.util.MAKException;

import org.apache.log4j.Logger;
import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.actions.ActionGroup;

/**
 * This action group is for the replace from hfix items
 */
public final class ReplaceWithActionGroup extends ActionGroup {

	/**
	 * Logs failures to fill the menu; a failure is never shown to the user.
	 */
	private static final Logger LOGGER = Logger.getLogger(ReplaceWithActionGroup.class);
	private ReplaceWithLatestAction m_replaceFromHFixAction;
	
	/**
	 * Constructs a new instance of this class
	 */
	public ReplaceWithActionGroup() {
		
		m_replaceFromHFixAction = new ReplaceWithLatestAction();
	} //End of constructor

	
	/** 
	 * {@inheritDoc} 
	 */
	public void fillContextMenu(IMenuManager menu) {

		try {
			super.fillContextMenu(menu);
			IMenuManager subMenu = new MenuManager("Replace With", "replaceWithMenu");
			// The named group marker gives other contributors a slot in this sub menu, and it also
			// makes the sub menu non-empty.
			subMenu.add(new GroupMarker("replaceWithGroup"));

			//Only show these menu items if there are projects in the workspace
			if (ProjectRoot.getInstance().hasProjects() && !subMenu.isEmpty()) {
				// The context must have been set with a structured selection, or this cast fails.
				IStructuredSelection selection = (IStructuredSelection)this.getContext().getSelection();
				
				//Add the action(s) to the sub menu
				m_replaceFromHFixAction.addToMenu(subMenu, selection);
			}

			//Add the sub menu to the menu
			if (!subMenu.isEmpty()) {

				menu.add(subMenu);
			}
			
		} catch (MAKException e) {

			// If a MAKException is thrown, nothing is added to the context menu.
			LOGGER.error("Failed to add Replace actions to context menu", e);
		}
	} //End of method fillContextMenu

} //End of class ReplaceWithActionGroup
