/*
 * Navigator action that refreshes open projects. run queues a RefreshProjectJob for each selected
 * node that is an open project, then runs the batch through runWorkspaceSynch. The entry is added
 * only when at least one open project is selected, and closed projects or other nodes in the
 * selection are skipped.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.common.tree.TreeNode;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.views.navigator.jobs.RefreshProjectJob;

import java.util.Iterator;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class RefreshProjectAction extends AbstractNavigatorAction {

	public RefreshProjectAction () {
		super ( "Refresh" );
	}

	/*
	 * Overrides IAction#run ().
	 */
	@Override
	public void run () {
		
		Processor processor = ProcessorFactory.create ();
		
		// get the selected node
		IStructuredSelection selection = getStructuredSelection ();
		TreeNode node;
		for ( Iterator i = selection.iterator (); i.hasNext (); ) {
			// Selection elements are treated as TreeNode, and only the nodes that isOpenProject
			// accepts are cast to UIProject and queued.
			node = ( TreeNode ) i.next ();
			if ( isOpenProject ( node ) ){
				processor.add ( new RefreshProjectJob ( ( ( UIProject ) node ).getProject () ) );
			}
		}

		// execute the jobs
		processor.runWorkspaceSynch ();
	}
	
	/**
	 * Implements {@link AbstractNavigatorAction#addToMenu(IMenuManager, IStructuredSelection)}.
	 */
	@Override
	public void addToMenu ( final IMenuManager menu, final IStructuredSelection selection ) {
		
		// The mask check and the open-project check must both pass before selectionChanged is
		// called and the entry is added.
		if ( isInSelection ( selection, 1 ) && hasAtLeastOneOpenProjectSelected ( selection ) ) {
			selectionChanged ( selection );
			menu.add ( this );
		}
	}
}
