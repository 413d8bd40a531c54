package com.galtarel.mak.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.tests.M3Fixture;

/** The Administrative view (JOBS.md §1.2) on the DEV environment: its Action Logs and Locks tabs. */
public class AdministrativeViewTest {

	private static final String VIEW = "com.galtarel.mak.ui.views.administration.AdministrativeView";
	private static M3Fixture s_fixture;
	private static TabFolder s_tabs;

	/** Entries made through the core API, then the view opened on the environment as a user picks it. */
	@BeforeClass
	public static void setUp() throws Exception {
		s_fixture = M3Fixture.startWithProjects();
		ActionLogManager.createNewActionLog(s_fixture.getSystem(), "TEST-AN1", "Administrative view test");
		// Locked before the view opens, so the Locks tab has an entry.
		LockManagerFactory.getInstance().getLockFor(s_fixture.getSystem(), "OutInterface", "CUS", "MMS001OUT").lock();
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IViewPart old = page.findView(VIEW);
		if (old != null) {
			page.hideView(old); // it lists the projects there were when it opened
		}
		Composite view = (Composite) page.showView(VIEW).getSite().getService(MPart.class).getWidget();
		Combo environments = PageDriver.find(view, Combo.class).get(0);
		environments.select(environments.indexOf(s_fixture.getEnvironmentProject().getName()));
		// Combo.select sends no Selection event, so the view's listener is notified by hand.
		environments.notifyListeners(SWT.Selection, new Event());
		s_tabs = PageDriver.find(view, TabFolder.class).get(0);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		page.hideView(page.findView(VIEW)); // it would keep the deleted environment selected
		if (s_fixture != null) {
			s_fixture.tearDown();
		}
		page.showView(VIEW); // back in the perspective, empty
	}

	private static Table show(int tab) throws InterruptedException {
		// TabFolder.setSelection sends no event either; the listener reads the tab from
		// event.item.
		s_tabs.setSelection(tab);
		Event event = new Event();
		event.item = s_tabs.getItem(tab);
		s_tabs.notifyListeners(SWT.Selection, event);
		M3Fixture.waitForJobs();
		return PageDriver.find(s_tabs.getItem(tab).getControl(), Table.class).get(0);
	}

	@Test
	public void actionLogsTabListsTheEnvironmentsEntries() throws Exception {
		assertTrue(PageDriver.shows(show(0), "TEST-AN1"));
	}

	/** The lock is listed; DEL on it and OK in the unlock dialog remove it from the table and from the server. */
	@Test
	public void locksTabListsAndDeletesALock() throws Exception {
		Table locks = show(1);
		assertTrue(PageDriver.shows(locks, "MMS001OUT"));
		locks.setSelection(0);
		Display display = locks.getDisplay();
		Shell window = locks.getShell();
		boolean[] deleting = { true };
		// The DEL handler opens a modal dialog, and notifyListeners returns only after it closes.
		// This timer runs in that dialog's event loop and presses OK every 300 ms on any titled,
		// visible shell other than the workbench window.
		display.timerExec(500, new Runnable() { // OK in the unlock dialog (and in a project warning, should one come)
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell != window && shell.isVisible() && shell.getText().length() > 0) {
						PageDriver.pressOk(shell);
					}
				}
				if (deleting[0]) {
					display.timerExec(300, this);
				}
			}
		});
		Event delete = new Event();
		delete.keyCode = SWT.DEL;
		locks.notifyListeners(SWT.KeyDown, delete);
		// Stops the timer from rescheduling itself once the delete has returned.
		deleting[0] = false;
		assertFalse(PageDriver.shows(locks, "MMS001OUT"));
		Lock[] left = LockManagerFactory.getInstance().getLocks(s_fixture.getSystem());
		// This lock was the system's only one, so none may remain on the server.
		assertEquals(0, left.length);
	}
}
