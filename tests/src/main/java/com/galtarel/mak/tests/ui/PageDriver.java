package com.galtarel.mak.tests.ui;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Widget;

/** Drives an open preference or property dialog as a user does: types into its fields and presses its buttons. */
final class PageDriver {

	private PageDriver() {}

	/** The widgets of one kind under a control, in the order they are laid out. */
	static <T extends Widget> List<T> find(Control control, Class<T> kind) {
		List<T> found = new ArrayList<T>();
		if (kind.isInstance(control)) {
			found.add(kind.cast(control));
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				found.addAll(find(child, kind));
			}
		}
		return found;
	}

	/** Presses the dialog's OK ("Apply and Close") button; false when it is disabled. */
	static boolean pressOk(PreferenceDialog dialog) {
		for (Button button : find(dialog.getShell(), Button.class)) {
			if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData())) {
				if (!button.isEnabled()) {
					return false;
				}
				button.notifyListeners(SWT.Selection, new Event());
				return true;
			}
		}
		throw new AssertionError("no OK button");
	}
}
