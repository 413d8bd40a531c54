package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.dialogs.export.ExportVFixToSpDialog;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;

/**
 * Exports entities in the current workbench selection from programming
 * projects to service project repositories.
 */
public final class ExportToSPAction extends AbstractNavigatorAction {

	/**
	 * Constructs a new instance
	 */
	public ExportToSPAction() {
		super("Export VFix to SP...");
	}

	/**
	 * @see AbstractNavigatorAction#run()
	 */
	public void run() {

		IStructuredSelection selection = getStructuredSelection();

		// The dialog receives the whole selection and decides itself what to export.
		ExportVFixToSpDialog dlg = new ExportVFixToSpDialog(Display.getDefault().getActiveShell(), selection);
		dlg.open();
	}

	/**
	 * @see AbstractNavigatorAction#addToMenu(IMenuManager)
	 */
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		// Added to every menu regardless of selection, unlike the deploy actions.
		selectionChanged(selection);
		menu.add(this);
	}
}
