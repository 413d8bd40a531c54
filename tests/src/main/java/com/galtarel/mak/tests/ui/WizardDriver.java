package com.galtarel.mak.tests.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;

/** Drives a real wizard in a WizardDialog as a user does: fills its widgets, presses its buttons, waits in the event loop. */
final class WizardDriver {

	private static final long TIMEOUT = 90000;

	private WizardDriver() {}

	/** Opens the wizard in a WizardDialog on the workbench window, without blocking. */
	static WizardDialog open(IWizard wizard) {
		WizardDialog dialog = new WizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wizard);
		dialog.setBlockOnOpen(false);
		dialog.open();
		dialog.getShell().forceActive();
		return dialog;
	}

	/** The controls of one kind under a control, in the order they are laid out. */
	static <T extends Control> List<T> find(Control control, Class<T> kind) {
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

	/** The first control of one kind laid out after the label with that text. */
	static <T extends Control> T after(Control parent, String label, Class<T> kind) {
		List<Control> all = find(parent, Control.class);
		for (int i = 0; i < all.size(); i++) {
			if (all.get(i) instanceof Label && label.equals(((Label) all.get(i)).getText())) {
				for (Control next : all.subList(i + 1, all.size())) {
					if (kind.isInstance(next) && next.isVisible()) {
						return kind.cast(next);
					}
				}
			}
		}
		throw new AssertionError("no " + kind.getSimpleName() + " after \"" + label + "\"");
	}

	/** The button with that text (check boxes, push buttons) under a control. */
	static Button button(Control parent, String text) {
		for (Button button : find(parent, Button.class)) {
			if (text.equals(button.getText())) {
				return button;
			}
		}
		throw new AssertionError("no button \"" + text + "\"");
	}

	/** Sets a check box or radio button and tells its listeners, as a click does. */
	static void check(Button button, boolean selected) {
		button.setSelection(selected);
		button.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses Next or Finish (IDialogConstants.NEXT_ID, FINISH_ID); fails when it is disabled. */
	static void press(WizardDialog dialog, int id) {
		for (Button button : find(dialog.getShell(), Button.class)) {
			if (Integer.valueOf(id).equals(button.getData())) {
				if (!button.isEnabled()) {
					throw new AssertionError("button " + button.getText() + " is disabled: "
							+ dialog.getCurrentPage().getErrorMessage() + " / " + ((org.eclipse.jface.dialogs.DialogPage) dialog.getCurrentPage()).getMessage());
				}
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		throw new AssertionError("no button " + id);
	}

	static void finish(WizardDialog dialog) {
		press(dialog, IDialogConstants.FINISH_ID);
	}

	/** Runs the event loop until the condition holds (a timer wakes it while background jobs work). */
	static void waitFor(BooleanSupplier condition, String what) {
		Display display = Display.getCurrent();
		long end = System.currentTimeMillis() + TIMEOUT;
		Runnable wake = () -> {};
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			if (!display.readAndDispatch()) {
				display.timerExec(100, wake);
				display.sleep();
			}
		}
	}

	/**
	 * Runs a set-up step (the fixture's, which waits for the jobs it starts) in another thread while this one keeps the
	 * event loop going, so that jobs needing the UI thread finish.
	 */
	static <T> T offUI(Callable<T> step) throws Exception {
		FutureTask<T> task = new FutureTask<T>(step);
		new Thread(task, "test set-up").start();
		waitFor(task::isDone, "the set-up");
		try {
			return task.get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * Closes, from now on, each modal dialog that shows that text (as a user presses its OK) while a test waits on it.
	 */
	static void dismiss(Display display, String text) {
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					for (Label label : find(shell, Label.class)) {
						if (shell.isVisible() && label.getText().contains(text)) {
							shell.close();
							break;
						}
					}
				}
				display.timerExec(100, this);
			}
		});
	}
}
