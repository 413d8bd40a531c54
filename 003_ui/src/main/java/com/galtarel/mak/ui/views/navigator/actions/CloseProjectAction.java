/*
 * Closes the selected projects by queuing one CloseProjectJob for each selected UIProject and
 * running them all together in one synchronous workspace run. Elements that are not projects are
 * skipped. The entry is offered when the selection holds an open project, and it is enabled only
 * when no closed project is selected.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.common.processor.Processor;
import com.galtarel.mak.ui.common.processor.ProcessorFactory;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.views.navigator.jobs.CloseProjectJob;

import java.util.Iterator;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;

public final class CloseProjectAction extends AbstractProjectAction {

	public CloseProjectAction() {
		super("Close Project");
	}
	
	@Override
	public void run() {
		
		// All jobs go into this one processor, so they execute in the single runWorkspaceSynch
		// call after the loop.
		Processor processor = ProcessorFactory.create();
		IStructuredSelection selection = getStructuredSelection();
		Iterator<?> i = selection.iterator();
		while (i.hasNext()) {
			Object element = i.next();
			if (element instanceof UIProject) {
				processor.add(new CloseProjectJob(((UIProject) element).getProject()));
			}
		}
		processor.runWorkspaceSynch();		
	}
	
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		if (containsOpenProject(selection)) {
			selectionChanged(selection);
			menu.add(this);
		}
	}
	
	@Override
	protected boolean updateSelection(IStructuredSelection selection) {
		boolean enable = super.updateSelection(selection);
		if (enable) {
			enable = !containsClosedProject(selection);
		}
		return enable;
	}
}
