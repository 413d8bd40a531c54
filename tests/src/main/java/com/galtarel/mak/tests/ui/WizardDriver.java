package com.galtarel.mak.tests.ui;

import java.util.List;

import com.galtarel.mak.tests.M3Fixture;

import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;

/** Drives a real wizard in a WizardDialog as a user does: fills its widgets and presses its buttons (finds them with PageDriver). */
final class WizardDriver {

	private WizardDriver() {}

	/** Opens the wizard in a WizardDialog on the workbench window, without blocking. */
	static WizardDialog open(IWizard wizard) {
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		return dialog;
	}

	/** Closes the dialog when a test left it open. */
	static void close(WizardDialog dialog) {
		if (dialog != null && dialog.getShell() != null) {
			dialog.close();
		}
	}

	/** The first visible control of one kind laid out after the label with that text. */
	static <T extends Control> T after(Control parent, String label, Class<T> kind) {
		// A flat list in layout order, so the search runs past the label's own parent, unlike
		// PageDriver.text.
		List<Control> all = PageDriver.find(parent, Control.class);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof Label && label.equals(((Label) all.get(i)).getText())) {
				for (Control next : all.subList(i + 1, all.size())) {
					// Hidden controls are skipped, so a control the page keeps but does not show
					// is never returned.
					if (kind.isInstance(next) && next.isVisible()) {
						return kind.cast(next);
					}
				}
			}
		}
		throw new AssertionError("no " + kind.getSimpleName() + " after \"" + label + "\"");
	}

	/** The button (check box, push button) with that text under a control. */
	static Button button(Control parent, String text) {
		for (Button button : PageDriver.find(parent, Button.class)) {
			// The text must match exactly, including any '&' mnemonic.
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button \"" + text + "\"");
	}

	/** Sets a check box and tells its listeners, as a click does. */
	static void check(Button button, boolean selected) {
		// setSelection fires no Selection event, so the listeners are told explicitly.
		button.setSelection(selected);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses Next or Finish (IDialogConstants.NEXT_ID, FINISH_ID); fails when it is disabled. */
	static void press(WizardDialog dialog, int id) {
		for (Button button : PageDriver.find(dialog.getShell(), Button.class)) {
			// Buttons are found by the id stored as their data, not by their label.
			if (Integer.valueOf(id).equals(button.getData())) {
				if (!button.isEnabled()) {
					// The failure carries the current page's message, which says why the page
					// holds the button disabled.
					throw new AssertionError(button.getText() + " is disabled: " + ((DialogPage) dialog.getCurrentPage()).getMessage());
				}
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + id);
	}

	/** Presses Finish, then runs the jobs it starts (M3Fixture.waitForJobs OKs the project validation's Warning). */
	static void finish(WizardDialog dialog) throws InterruptedException {
		press(dialog, IDialogConstants.FINISH_ID);
		// The jobs Finish starts are run here, so callers see their results once this returns.
		M3Fixture.waitForJobs();
	}
}
