package com.galtarel.mak.tests.ui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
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

	/** Whether a row of the table shows this text in one of its columns. */
	static boolean shows(Table table, String text) {
		for (TableItem item : table.getItems()) {
			for (int i = 0; i < Math.max(1, table.getColumnCount()); i++) {
				if (text.equals(item.getText(i))) {
					return true;
				}
			}
		}
		return false;
	}

	/** The text field that follows the label with this text. */
	static Text text(Control control, String label) {
		for (Label each : find(control, Label.class)) {
			if (label.equals(each.getText())) {
				Control[] siblings = each.getParent().getChildren();
				for (int i = Arrays.asList(siblings).indexOf(each) + 1; i < siblings.length; i++) {
					if (siblings[i] instanceof Text) {
						return (Text) siblings[i];
					}
				}
			}
		}
		throw new AssertionError("no text field labelled " + label);
	}

	/** Presses the dialog's OK ("Apply and Close") button; false when it is disabled. */
	static boolean pressOk(PreferenceDialog dialog) {
		return pressOk(dialog.getShell());
	}

	/** Presses the OK button of a dialog's shell; false when it is disabled. */
	static boolean pressOk(Shell shell) {
		for (Button button : find(shell, Button.class)) {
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
