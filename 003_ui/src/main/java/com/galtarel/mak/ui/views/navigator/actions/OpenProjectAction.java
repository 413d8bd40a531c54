/*
 * Navigator action that opens closed projects. run queues one OpenProjectJob per selected
 * UIProject on a fresh processor, then runs them all through runWorkspaceSynch. The entry is added
 * only when the selection contains a closed project. updateSelection keeps it enabled only when no
 * open project is selected as well.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.views.navigator.jobs.OpenProjectJob;

import java.util.Iterator;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class OpenProjectAction extends AbstractProjectAction {

	public OpenProjectAction () {
		super ( "Open Project" );
	}

	/*
	 * Overrides IAction#run ().
	 */
	@Override
	public void run () {
		
		// A single processor collects every job, so all of them are executed together after the
		// loop.
		Processor processor = ProcessorFactory.create ();
		
		// get the selected node
		IStructuredSelection selection = getStructuredSelection ();
		Object element;
        for ( Iterator i = selection.iterator (); i.hasNext (); ) {
            
        	element = i.next ();
            // Non-project nodes are skipped, so a mixed selection queues jobs only for its
            // projects, and a selection with no projects runs an empty processor.
            if ( element instanceof UIProject ) {
                processor.add ( new OpenProjectJob ( ( ( UIProject ) element ).getProject () ) );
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
		if ( containsClosedProject ( selection ) ) {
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
			enable = !containsOpenProject ( selection );	
		}
		return enable;
	}
}
