package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.ui.dialogs.export.ExportHFixToVFixDialog;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;

/**
 * Exports entities in the current workbench selection from programming
 * projects to programming projects.
 */
public final class ExportToVFixAction extends AbstractNavigatorAction {

	/**
	 * Constructs a new instance
	 */
	public ExportToVFixAction() {
		super("Promote from HFix...");
	}

	/**
	 * @see AbstractNavigatorAction#run()
	 */
	public void run() {

		IStructuredSelection selection = getStructuredSelection();

		// The dialog receives the whole selection and decides itself what to promote.
		ExportHFixToVFixDialog dlg = new ExportHFixToVFixDialog(Display.getDefault().getActiveShell(), selection);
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
