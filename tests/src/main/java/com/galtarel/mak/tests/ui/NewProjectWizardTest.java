package com.galtarel.mak.tests.ui;

import static com.galtarel.mak.tests.ui.PageDriver.key;
import static com.galtarel.mak.tests.ui.PageDriver.post;
import static com.galtarel.mak.tests.ui.PageDriver.settle;
import static com.galtarel.mak.tests.ui.WizardDriver.after;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.model.UIComponent;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.wizards.project.NewProjectWizard;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

public class NewProjectWizardTest {

	private M3Fixture m_fixture;
	private WizardDialog m_dialog;

	@After
	public void tearDown() throws Exception {
		WizardDriver.close(m_dialog);
		if (m_fixture != null) {
			m_fixture.tearDown();
		}
	}

	/**
	 * The wizard, given the server stand-in's address, port and M3 root, lists its configurations at a user's click on the
	 * list (posted to the toolkit, as GTK 3 hands it over), creates the projects of the one
	 * chosen, and the MAK navigator shows the project with its components and their (an entity-type folder appears with the first entity of its type).
	 */
	@Test
	public void createsProjectsShownInNavigator() throws Exception {
		// start() begins with no projects, because the wizard is what creates them.
		M3Fixture fixture = m_fixture = M3Fixture.start();
		NewProjectWizard wizard = new NewProjectWizard();
		wizard.init(PlatformUI.getWorkbench(), StructuredSelection.EMPTY);
		WizardDialog dialog = m_dialog = WizardDriver.open(wizard);
		Shell shell = dialog.getShell();
		WizardDriver.press(dialog, IDialogConstants.NEXT_ID); // "New settings"
		after(shell, "Address:", Text.class).setText("127.0.0.1");
		after(shell, "Port:", Text.class).setText(Integer.toString(fixture.getServer().getPort()));
		after(shell, "Root path:", Text.class).setText(fixture.getRoot().getPath());
		// a user's click on the list, which opens it; Down and Return choose its second line
		Combo configurations = after(shell, "Configuration:", Combo.class);
		// The list is filled only by this click, so its items are counted after it.
		click(configurations);
		// the server's one configuration, after the standard one the wizard adds
		assertEquals(2, configurations.getItemCount());
		assertTrue(configurations.getItem(1), configurations.getItem(1).startsWith("DEV ("));
		// Key events are posted to the toolkit, and settle lets each one be handled before the
		// next.
		key(configurations.getDisplay(), SWT.ARROW_DOWN, (char) 0);
		settle(configurations.getDisplay(), 500);
		// Return is sent with CR as both key code and character.
		key(configurations.getDisplay(), SWT.CR, SWT.CR);
		settle(configurations.getDisplay(), 500);
		// Return, not setText, must have chosen the second line.
		assertEquals(configurations.getItem(1), configurations.getText());
		WizardDriver.press(dialog, IDialogConstants.NEXT_ID);
		WizardDriver.finish(dialog);
		String project = "127.0.0.1_" + fixture.getServer().getPort() + "_DEV";
		assertTrue(ResourcesPlugin.getWorkspace().getRoot().getProject(project + "_CUS").exists());

		IViewPart navigator = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView("com.galtarel.mak.ui.views.navigator.MAKNavigator");
		TreeViewer viewer = (TreeViewer) navigator.getSite().getSelectionProvider();
		viewer.refresh();
		viewer.expandAll();
		TreeItem projectItem = null;
		for (TreeItem item : viewer.getTree().getItems()) {
			// contains() is used because the tree label may hold more than the project name.
			if (item.getData() instanceof UIProject && item.getText().contains(project)) {
				projectItem = item;
			}
		}
		assertTrue("the navigator does not show " + project, projectItem != null);
		// a new project has no entities yet: its components show no entity-type folder
		List<String> components = new ArrayList<String>();
		for (TreeItem item : projectItem.getItems()) {
			if (item.getData() instanceof UIComponent) {
				components.add(item.getText());
			}
		}
		// Sorting makes the check independent of tree order.
		assertEquals("[CUS, MVX]", components.stream().sorted().toList().toString());
	}

	/** Clicks a control as a user does: the pointer comes from its shell's corner, then button 1 is pressed and let go on it. */
	private static void click(Control control) throws InterruptedException {
		// A point one pixel inside the shell's corner, in display coordinates. Starting there puts
		// the pointer off the list before it moves onto it.
		Point corner = control.getShell().toDisplay(1, 1);
		Point center = control.toDisplay(control.getSize().x / 2, control.getSize().y / 2);
		post(control.getDisplay(), SWT.MouseMove, corner.x, corner.y, 0, 0, (char) 0);
		settle(control.getDisplay(), 500); // the list's popup opens and closes asynchronously
		for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
			// The move is posted with button 0, and the press and release with button 1.
			post(control.getDisplay(), type, center.x, center.y, type == SWT.MouseMove ? 0 : 1, 0, (char) 0);
			settle(control.getDisplay(), 500);
		}
	}
}
