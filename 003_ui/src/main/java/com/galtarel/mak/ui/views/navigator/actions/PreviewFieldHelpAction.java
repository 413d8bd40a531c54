/*
 * Navigator action that previews a field help entity by handing the OS path of its file resource
 * to the program the system associates with that file. The entry is added only when a field help
 * entity is in the selection. It is enabled only for a single-element selection, and run acts only
 * when that element is a FieldHelpUIEntity.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.model.MAKUICst;
import com.galtarel.mak.ui.model.fieldhelp.FieldHelpUIEntity;

import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.program.Program;

public final class PreviewFieldHelpAction extends AbstractNavigatorAction {

	/**
	 * Create a new PreviewFieldHelpAction
	 */
	public PreviewFieldHelpAction () {
		super ( "Preview" );
	}

	/**
	 * Implements {@link AbstractNavigatorAction#addToMenu(IMenuManager, IStructuredSelection)}.
	 */
	@Override
	public void addToMenu ( final IMenuManager menu, final IStructuredSelection selection ) {
		if ( isInSelection ( selection, MAKUICst.ENTITY_FH) ) {
			selectionChanged ( selection );
			menu.add ( this );
		}
	}

	/**
	 * Overrides {@link AbstractNavigatorAction#updateSelection(IStructuredSelection)}.
	 */
	@Override
	protected boolean updateSelection ( final IStructuredSelection selection ) {
		
		boolean enable = super.updateSelection ( selection );
		if ( enable ) {
			// Selecting two or more elements disables the action, because run previews only one
			// entity.
			enable = selection.size () == 1;	
		}
		return enable;
	}

	/*
	 * Overrides IAction#run ().
	 */
	@Override
	public void run () {
 		IStructuredSelection sel = getStructuredSelection  ();
		// Any other selection size, or a first element of another type, leaves run doing nothing.
		if ( sel != null && sel.size () == 1  ) {
			Object obj = sel.getFirstElement ();
			if ( obj instanceof FieldHelpUIEntity ) {
				FieldHelpUIEntity entity = ( FieldHelpUIEntity) obj;
				openAsUrl ( entity.getEntity ().getFileResource ().getLocation () );
			}
		}
	}	
	
	private void openAsUrl ( final IPath path ) {
		  // What opens depends on the program the OS associates with the file's type on that
		  // machine.
		  Program.launch ( path.toOSString () );
	}
}
