/*
 * Navigator action that opens the data dictionary browser dialog for one open project, passing
 * that project's system and configuration project. The menu entry is always added. updateSelection
 * enables it only when the base check passes and the selection represents exactly one open
 * project. run repeats that check through findOpenProjectsInSelection and does nothing unless
 * exactly one project comes back.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.ui.common.dialogs.datadictionary.DataDictionaryBrowser;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.PlatformUI;

public final class OpenDataDictionaryBrowserAction extends AbstractNavigatorAction {

	/**
	 * Create a new OpenDataDictionaryBrowserAction object.
	 */
	public OpenDataDictionaryBrowserAction () {
		super ( "Open Browser" );
	}

	/*
	 * Overrides IAction#run ().
	 */
	@Override
	public void run () {
		
		// Null unless exactly one open project is found; in that case run silently does nothing.
		Project project = findOpenProjectInSelection ();
		if ( project != null ) {
			DataDictionaryBrowser ddb = new DataDictionaryBrowser (
					PlatformUI.getWorkbench ().getActiveWorkbenchWindow ().getShell (),
					project.getMovexSystem (),
					project.getConfigurationProject (),
					2 );
			ddb.open ( null, null );
		}
	}

	/**
	 * Return the open project in selection or null if there is none.
	 * 
	 * @return instance of Project or null
	 */
	private Project findOpenProjectInSelection () {

		Project [] projects = findOpenProjectsInSelection ();
		// A null array, an empty one, or two or more projects all give null, so an ambiguous
		// selection never picks a project arbitrarily.
		if ( projects != null && projects.length == 1 ) {
			return projects [ 0 ];
		}
		
		return null;
	}

	/**
	 * Implements {@link AbstractNavigatorAction#addToMenu(IMenuManager, IStructuredSelection)}.
	 */
	@Override
	public void addToMenu ( final IMenuManager menu, final IStructuredSelection selection ) {
		// The entry is added whatever the selection, so only its enabled state shows whether the
		// selection fits.
		selectionChanged ( selection );
		menu.add ( this );
	}
	
	/**
	 * Overrides {@link AbstractNavigatorAction#updateSelection(IStructuredSelection)}.
	 */
	@Override
	protected boolean updateSelection ( final IStructuredSelection selection ) {
		
		boolean enable = super.updateSelection ( selection );
		if ( enable ) {
			enable = isOnlyOneOpenProjectRepresented ( selection );
		}
		return enable;
	}
}
