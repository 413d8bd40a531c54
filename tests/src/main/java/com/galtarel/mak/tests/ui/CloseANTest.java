package com.galtarel.mak.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.util.ConsoleWriter;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.model.UIEntity;
import com.galtarel.mak.ui.util.DialogSettings;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.ui.views.navigator.actions.CloseANAction;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Close A/N... in the development (LPD) mode on the stand-in tree, whose lpd.properties makes DEV the development
 * system: offered on the navigator's entity, it unlocks the entities of the action number and approves it.
 */
public class CloseANTest {

	/**
	 * Throws away all deploy output.
	 */
	private static final ConsoleWriter CONSOLE = new ConsoleWriter() {
		public void info(String string) {}

		public void warning(String string) {}

		public void error(String string) {}
	};

	private M3Fixture m_fixture;
	private String m_recent;
	private TreeViewer m_viewer;

	@Before
	public void setUp() throws Exception {
		// the action number selector remembers the last A/N for the next wizard: put back after
		m_recent = DialogSettings.get("ActionNumber", DialogSettings.RECENT, "");
		// Set before the fixture starts, so the projects are created in development mode; tearDown
		// clears it.
		System.setProperty(LPD.DEVELOPMENT_PROPERTY, "true");
		m_fixture = M3Fixture.startWithProjects();
		m_fixture.addUISite();
		M3Fixture.waitForJobs();
	}

	@After
	public void tearDown() throws Exception {
		System.clearProperty(LPD.DEVELOPMENT_PROPERTY);
		DialogSettings.put("ActionNumber", DialogSettings.RECENT, m_recent);
		if (m_viewer != null) { // no selection or open nodes of the projects deleted below
			m_viewer.setSelection(StructuredSelection.EMPTY);
			m_viewer.collapseAll();
		}
		if (m_fixture != null) {
			m_fixture.tearDown();
		}
	}

	/**
	 * The field help MMITNO, locked and deployed under MAKCLOSE, then carrying X-MAKCLOSE as one imported from the
	 * verification area does, and the Out interface MMS001OUT deployed under MAKCLOSE are unlocked by Close A/N...,
	 * and MAKCLOSE approved.
	 */
	@Test
	public void unlocksTheEntitiesAndApprovesTheActionNumber() throws Exception {
		Project project = m_fixture.getProject();
		MovexSystem system = project.getMovexSystem();
		ActionLogManager.createNewActionLog(system, "MAKCLOSE", "Close A/N test");
		FileObject remote = system.listFieldHelpFiles("MMITNO", new NullProgressMonitor())[0];
		Entity entity = m_fixture.get(FieldHelpEntityContainer.ENTITY_TYPE_NAME, remote, "MAKCLOSE");
		entity.lock();
		entity.setActionNumber("MAKCLOSE");
		entity.deploy("MMITNO help", false, false, new NullProgressMonitor(), CONSOLE); // keeps the lock
		// The X- prefix is set after the deploy, as an entity imported from the verification area
		// carries it.
		entity.setActionNumber("X-MAKCLOSE");
		FileObject out = system.listOutInterfaces("MMS001OUT", new NullProgressMonitor())[0];
		Entity outInterface = m_fixture.get("OutInterface", out, "MAKCLOSE");
		outInterface.lock();
		outInterface.setActionNumber("MAKCLOSE");
		// The refresh lets OutBuilder see the Out interface's file before the build.
		m_fixture.getComponentProject("MVX").refreshLocal(IResource.DEPTH_INFINITE, null);
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null); // its Java (OutBuilder)
		outInterface.deploy("MMS001OUT", false, false, new NullProgressMonitor(), CONSOLE);
		Lock[] locks = LockManagerFactory.getInstance().getLocks(system);
		// Two locks: the field help's and the Out interface's.
		assertEquals(2, locks.length);
		assertEquals("MAKCLOSE", locks[0].getActionNumber());

		// the entity in the MAK navigator, and its context menu's Close A/N...
		TreeViewer viewer = m_viewer = (TreeViewer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(MAKNavigator.class.getName()).getSite().getSelectionProvider();
		viewer.refresh();
		// find walks only tree items that exist, so the whole tree is expanded first.
		viewer.expandAll();
		UIEntity node = find(viewer.getTree().getItems(), "MMITNO");
		assertNotNull("MMITNO is not in the navigator", node);
		StructuredSelection selection = new StructuredSelection(node);
		viewer.setSelection(selection);
		CloseANAction action = new CloseANAction();
		MenuManager menu = new MenuManager();
		action.addToMenu(menu, selection);
		// Close A/N... is the only item the action adds for this selection.
		assertEquals(1, menu.getItems().length);

		// The timer must be armed before run, which blocks in the wizard's modal loop.
		List<String> dialogs = finishWizardAndOk(viewer.getTree().getDisplay());
		action.run();

		// Only the result dialog was OKed. An empty title, or "Finish stayed disabled", would mean
		// the wizard had to be cancelled.
		assertEquals(List.of("Close A/N"), dialogs);
		assertEquals(0, LockManagerFactory.getInstance().getLocks(system).length);
		assertEquals("approved", ActionLogManager.getActionLog(system, "MAKCLOSE").getMakStatus());
	}

	/**
	 * Depth-first search for the first item whose data is a UIEntity and whose text equals name;
	 * null when there is none.
	 */
	private static UIEntity find(TreeItem[] items, String name) {
		for (TreeItem item : items) {
			if (item.getData() instanceof UIEntity && name.equals(item.getText())) {
				return (UIEntity) item.getData();
			}
			UIEntity found = find(item.getItems(), name);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * Presses Finish in the wizard the action opens, as a user does, then OK in the dialog that tells how it went
	 * (Cancel in the wizard after an error); returns the titles of those dialogs.
	 */
	private static List<String> finishWizardAndOk(Display display) {
		Shell window = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		List<String> titles = new ArrayList<String>();
		boolean[] finished = { false };
		int[] ticks = { 0 };
		display.timerExec(500, new Runnable() {
			public void run() {
				Shell wizard = null;
				for (Shell shell : display.getShells()) {
					// The wizard is the shell that has a button whose data is FINISH_ID.
					if (shell != window && !shell.isDisposed() && shell.isVisible() && PageDriver.find(shell, Button.class).stream()
							.anyMatch(b -> Integer.valueOf(IDialogConstants.FINISH_ID).equals(b.getData()))) {
						wizard = shell;
					}
				}
				// Once Finish was pressed and the wizard is gone, the timer stops.
				if (finished[0] && wizard == null) {
					return; // closed
				}
				// again before a press: Finish and OK run nested event loops until their dialogs close
				display.timerExec(300, this);
				for (Shell shell : display.getShells()) {
					String title = shell.isDisposed() ? "" : shell.getText();
					if (shell != window && shell != wizard && title.length() > 0 && shell.isVisible()
							&& press(shell, IDialogConstants.OK_ID)) {
						if (!"Warning".equals(title)) { // the project validation's, whenever its job ends
							titles.add(title);
						}
						return;
					}
				}
				// Finish is tried on each tick, while fewer than 100 ticks have passed (about 30 s
				// at 300 ms a tick).
				if (wizard != null && !finished[0] && ++ticks[0] < 100) {
					finished[0] = true; // before the press, which returns when the wizard is done
					// press returns false while Finish is disabled, so the next tick tries again.
					finished[0] = press(wizard, IDialogConstants.FINISH_ID);
				} else if (wizard != null && (!titles.isEmpty() || !finished[0])) {
					titles.add(finished[0] ? "" : "Finish stayed disabled");
					finished[0] = true;
					press(wizard, IDialogConstants.CANCEL_ID);
				}
			}
		});
		return titles;
	}

	/** Presses the button of that id in the shell when there is one and it is enabled. */
	private static boolean press(Shell shell, int id) {
		for (Button button : PageDriver.find(shell, Button.class)) {
			if (Integer.valueOf(id).equals(button.getData()) && button.isEnabled()) {
				button.notifyListeners(SWT.Selection, new Event());
				return true;
			}
		}
		return false;
	}
}
