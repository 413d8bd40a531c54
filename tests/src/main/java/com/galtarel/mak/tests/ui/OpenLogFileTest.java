package com.galtarel.mak.tests.ui;

import static com.galtarel.mak.tests.ui.PageDriver.key;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.File;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

import com.galtarel.mak.core.MAKCorePlugin;

/** The action set's MAK ▸ Open MAK Log File... (JOBS.md §1.10). */
public class OpenLogFileTest {

	/** Picking the MAK log in the file dialog opens it in the default text editor. */
	@Test
	public void opensTheChosenLog() throws InterruptedException {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		IWorkbenchPage page = window.getActivePage();
		File log = MAKCorePlugin.getDefault().getLogPath().append("mak.log").toFile();
		assertEquals(true, log.isFile());
		Display display = window.getShell().getDisplay();
		// a user picks the menu item in the window they have clicked into: the window is active
		window.getShell().forceActive();
		// forceActive does not make the shell active at once, so events are pumped until the
		// display reports it active or ten seconds pass.
		for (long end = System.currentTimeMillis() + 10000; display.getActiveShell() != window.getShell()
				&& System.currentTimeMillis() < end;) {
			// readAndDispatch returns false when nothing is queued; the short sleep keeps the wait
			// from spinning.
			if (!display.readAndDispatch()) {
				Thread.sleep(20);
			}
		}
		assertEquals("the workbench window is not active", window.getShell(), display.getActiveShell());
		// the native file dialog (opened on the log folder) blocks: Ctrl+L, the log's name and Return, as a user does
		Runnable[] keys = { () -> key(display, SWT.CTRL, 'l'), () -> type(display, log.getName() + "\r"),
				() -> type(display, "\u001b\u001b\u001b") }; // Escape, should it still be open
		// All three timers are set together, so each delay counts from now: Ctrl+L at 2 s, the
		// name at 3 s, and Escape at 12 s so a dialog still open cannot hold the test.
		int[] delays = { 2000, 3000, 12000 };
		try {
			for (int i = 0; i < keys.length; i++) {
				// The timers fire inside the file dialog's own event loop, while the selection
				// below is still running.
				display.timerExec(delays[i], keys[i]);
			}
			item(item(window.getShell().getMenuBar(), "&MAK").getMenu(), "Open MAK &Log File...")
					.notifyListeners(SWT.Selection, new Event());
		} finally {
			// no key left to reach the workbench after this test
			for (Runnable key : keys) {
				// A delay of -1 cancels a timer that has not fired yet; timers that already ran
				// are unaffected.
				display.timerExec(-1, key);
			}
		}
		// The selection returns only after the dialog has closed, so the editor is open by now.
		IEditorPart editor = page.getActiveEditor();
		assertNotNull("no editor opened", editor);
		assertEquals("org.eclipse.ui.DefaultTextEditor", editor.getSite().getId());
		assertEquals("mak.log", editor.getEditorInput().getName());
		page.closeEditor(editor, false);
	}

	private static MenuItem item(Menu menu, String text) {
		menu.notifyListeners(SWT.Show, new Event()); // the workbench fills its menus when they are shown
		for (MenuItem item : menu.getItems()) {
			// A prefix match so an item text with more after the label still matches.
			if (item.getText().startsWith(text)) {
				return item;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	private static void type(Display display, String text) {
		for (char c : text.toCharArray()) {
			// Return and Escape are posted as key codes with their character; every other
			// character goes with keyCode 0.
			key(display, c == '\r' ? SWT.CR : c == SWT.ESC ? SWT.ESC : 0, c);
		}
	}
}
