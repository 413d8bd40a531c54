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

/**
 * Drives the workbench's dialogs as a user does: types into their fields and presses their buttons, or posts mouse and
 * key events to the display as the user's hand makes them.
 */
final class PageDriver {

	private PageDriver() {}

	/** The widgets of one kind under a control, in the order they are laid out. */
	static <T extends Widget> List<T> find(Control control, Class<T> kind) {
		// Depth first, each control before its children, so a nested match comes after the control
		// that holds it.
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
			// A table with no columns still shows its text in column 0, so at least one column is
			// checked.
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
				// Only later siblings under the label's own parent are searched, and the first
				// Text among them is taken even past another label. When none follows, the next
				// label with the same text is tried.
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
			// The button is found by the id a JFace dialog stores as its data, not by its label.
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

	/** Posts a mouse or key event to the display, where the toolkit takes it as one from the user's hand. */
	static void post(Display display, int type, int x, int y, int button, int keyCode, char character) {
		Event event = new Event();
		event.type = type;
		event.x = x;
		event.y = y;
		event.button = button;
		event.keyCode = keyCode;
		event.character = character;
		display.post(event);
	}

	/** Presses a key (with a modifier key or, for keyCode 0, a character) and lets it go. */
	static void key(Display display, int keyCode, char c) {
		// With Ctrl, the modifier goes down with no character, the letter is pressed and released
		// while it is held, then Ctrl goes up. key(d, SWT.CTRL, 'l') posts Ctrl down, l down, l
		// up, Ctrl up.
		post(display, SWT.KeyDown, 0, 0, 0, keyCode, keyCode == SWT.CTRL ? 0 : c);
		if (keyCode == SWT.CTRL) {
			post(display, SWT.KeyDown, 0, 0, 0, 0, c);
			post(display, SWT.KeyUp, 0, 0, 0, 0, c);
		}
		post(display, SWT.KeyUp, 0, 0, 0, keyCode, keyCode == SWT.CTRL ? 0 : c);
	}

	/** Lets the toolkit deliver what was posted, for that many milliseconds. */
	static void settle(Display display, long millis) throws InterruptedException {
		// Runs the full time even when nothing is queued.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
	}
}
