/*
 * Supplies the distinct entries of an ActionLog viewer input as table rows; input of any other
 * type fails the cast, and dispose and inputChanged keep no state.
 */
package com.galtarel.mak.ui.dialogs.export;

import com.galtarel.mak.core.actionlog.ActionLog;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;

public final class ActionLogDetailsContentProvider implements IStructuredContentProvider {

	public Object[] getElements(Object inputElement) {
		
		ActionLog log = (ActionLog)inputElement;
		
		return log.listDistinctEntries();
	}

	public void dispose() {
		// Empty
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Empty		
	}

}
