/*
 * Opens the four property pages of one MAK project in the workbench's property dialog, reads and
 * fills their fields through PageDriver, and presses OK. The class shares one fixture and one
 * UIProject across its tests, so setUp must run before any test and tearDown stops the fixture
 * after all of them. A dialog that OK closed has a null shell, which is how the tests tell that a
 * page accepted its values. The General test changes the project's stored M3 user for the tests
 * after it.
 */
package com.galtarel.mak.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.model.UIProjectRoot;
import com.galtarel.mak.ui.util.WorkspaceUtil;

/** The four property pages of a MAK project (JOBS.md §1.8), opened in the workbench's property dialog on its UIProject. */
public class PropertyPagesTest {

	/**
	 * Joined with a short page name such as "General", this gives the page id
	 * "com.galtarel.mak.ui.propertypages.General" that open() passes to createPropertyDialogOn.
	 */
	private static final String PAGES = "com.galtarel.mak.ui.propertypages.";
	private static M3Fixture s_fixture;
	private static UIProject s_project;

	@BeforeClass
	public static void setUp() throws Exception {
		s_fixture = M3Fixture.startWithProjects();
		UIProjectRoot root = WorkspaceUtil.getProjectRoot();
		// Called on the root before the lookup below; its result is not used.
		root.getChildren();
		s_project = root.getUIProject(s_fixture.getProject());
		assertNotNull("no UIProject for the DEV project", s_project);
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (s_fixture != null) {
			s_fixture.tearDown();
		}
	}

	private static PreferenceDialog open(String page) {
		PreferenceDialog dialog = PreferencesUtil.createPropertyDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), s_project, PAGES + page, null, null);
		// Without this, open() would not return until the dialog closed, and the test on the same
		// UI thread could not drive it.
		dialog.setBlockOnOpen(false);
		dialog.open();
		// A null control means the page was never created, so every later field lookup would fail.
		assertNotNull(page + " did not open", ((PreferencePage) dialog.getSelectedPage()).getControl());
		return dialog;
	}

	private static Control control(PreferenceDialog dialog) {
		return ((PreferencePage) dialog.getSelectedPage()).getControl();
	}

	/** General shows the server and stores the M3 user typed, in the project's properties. */
	@Test
	public void generalStoresTheM3User() throws Exception {
		PreferenceDialog dialog = open("General");
		assertEquals("127.0.0.1", PageDriver.text(control(dialog), "Server address:").getText());
		assertEquals(M3Fixture.CONFIGURATION, PageDriver.text(control(dialog), "Configuration:").getText());
		PageDriver.text(control(dialog), "User ID:").setText("TESTER2");
		assertTrue(PageDriver.pressOk(dialog));
		assertNull("the dialog stayed open", dialog.getShell());
		assertEquals("TESTER2", s_fixture.getProject().getProperties().getMovexUserID());
	}

	/** Configuration Info shows the M3 system the project is made on. */
	@Test
	public void configurationInfoShowsTheSystem() throws Exception {
		PreferenceDialog dialog = open("ConfigurationInfo");
		String info = PageDriver.find(control(dialog), Text.class).get(0).getText();
		// Closed before asserting, because no @After closes dialogs in this class.
		dialog.close();
		assertTrue(info, info.contains(M3Fixture.CONFIGURATION) && info.contains("CUS"));
	}

	/** Build shows the project type; UI Paths stores its UI sites: both close on OK. */
	@Test
	public void buildAndUIPathsClose() throws Exception {
		Project project = s_fixture.getProject();
		PreferenceDialog dialog = open("Build");
		assertEquals(project.getProperties().getProjectType().toString(),
				PageDriver.find(control(dialog), Text.class).get(0).getText());
		assertTrue(PageDriver.pressOk(dialog));
		dialog = open("UIPaths");
		assertTrue(PageDriver.pressOk(dialog));
		// The page's error message is in the assertion text, so a refusal reports why the dialog
		// stayed open.
		assertNull("UI Paths refused its values: " + ((PreferencePage) dialog.getSelectedPage()).getErrorMessage(),
				dialog.getShell());
	}
}
