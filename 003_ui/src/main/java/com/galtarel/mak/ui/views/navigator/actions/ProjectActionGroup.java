/*
 * Action group for projects that adds nothing to the context menu beyond what the ActionGroup base
 * class contributes.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.ui.actions.ActionGroup;

public final class ProjectActionGroup extends ActionGroup {

	public ProjectActionGroup () {}
	
	/*
	 * Overrides ActionGroup#fillContextMenu ( IMenuManager ).
	 */
	@Override
	public void fillContextMenu ( final IMenuManager menu ) {
		super.fillContextMenu ( menu );
	}
}
