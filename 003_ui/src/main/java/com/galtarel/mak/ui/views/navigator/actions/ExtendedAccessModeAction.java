/*
 * Provides a checkable "Extended Access Mode" menu entry whose check mark follows License.isPassOK
 * each time the menu is built. run handles three cases in order. With no key specified, it shows a
 * warning pointing to the preferences. If the pass is currently accepted, it resets it and removes
 * the preferences user from AccessControl. Otherwise it opens a LogonDialog to enable the mode.
 */
package com.galtarel.mak.ui.views.navigator.actions;

import com.galtarel.mak.core.access.AccessControl;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.License;
import com.galtarel.mak.ui.dialogs.license.LogonDialog;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

/**
 * Performs the toggle of the access control settings.
 */
public final class ExtendedAccessModeAction extends AbstractNavigatorAction {

	/**
	 * Constructs the action.
	 */
	public ExtendedAccessModeAction() {
		super("Extended Access Mode");
	}

	/**
	 * @see AbstractNavigatorAction#addToMenu(IMenuManager)
	 */
	@Override
	public void addToMenu(IMenuManager menu, IStructuredSelection selection) {
		selectionChanged(selection);
		// Refreshed on every menu build, so the check mark reflects changes made elsewhere, such
		// as a logon or a reset.
		setChecked(License.isPassOK());
		menu.add(this);
	}

	/**
	 * @see AbstractNavigatorAction#run()
	 */
	@Override
	public void run() {

		// Checked first, so neither the reset nor the logon dialog is reached until access control
		// settings are configured.
		if (!License.isKeySpecified()) {
			MessageDialog dlg = new MessageDialog(getShell(),
					"",
					Display.getDefault().getSystemImage(SWT.ICON_WARNING),
					"Access Control settings must be configured in the MAK Preferences before Extended Access Mode can be enabled",
					SWT.NONE,
					new String[] { IDialogConstants.OK_LABEL },
					SWT.NONE);
			dlg.open();
		} else if (License.isPassOK()) {
			// Leaving the mode resets the pass before removing the current preferences user from
			// access control.
			License.resetPassOK();
			AccessControl.removeUser(MAKPreferences.getUser());
		} else {
			login();
		}
	}

	private void login() {

		final Display display = PlatformUI.getWorkbench().getDisplay();
		// syncExec runs the dialog on the display thread and returns only after the runnable has
		// finished.
		display.syncExec(new Runnable() {
			@Override
			public void run() {
				LogonDialog dlg = new LogonDialog(display.getActiveShell());
				dlg.open();
			}
		});
	}
}
