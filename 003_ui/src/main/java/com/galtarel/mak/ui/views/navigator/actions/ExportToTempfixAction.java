package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.dialogs.export.ExportToTempFixDialog;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;

/**
 * Exports entities in the current workbench selection from programming
 * projects to tempfix projects.
 */
public final class ExportToTempfixAction extends AbstractNavigatorAction {

	/**
	 * Constructs a new instance
	 */
	public ExportToTempfixAction() {
		super("Export to Tempfix...");
	}

	/**
	 * @see AbstractNavigatorAction#run()
	 */
	public void run() {

		IStructuredSelection selection = getStructuredSelection();

		// The dialog receives the whole selection and decides itself what to export.
		ExportToTempFixDialog dlg = new ExportToTempFixDialog(Display.getDefault().getActiveShell(), selection);
		dlg.open();
	}

	/**
	 * @see AbstractNavigatorAction#addToMenu(IMenuManager)
	 */
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		// Always added, whatever the selection contains.
		selectionChanged(selection);
		menu.add(this);
	}
}
