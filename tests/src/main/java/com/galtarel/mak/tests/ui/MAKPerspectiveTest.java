package com.galtarel.mak.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.ui.IViewPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class MAKPerspectiveTest {

	private static final String PERSPECTIVE = "com.galtarel.mak.ui.perspectives.MAKPerspective";
	private static final String NAVIGATOR = "com.galtarel.mak.ui.views.navigator.MAKNavigator";
	/** The MAK views that the perspective stacks under the editors. */
	private static final String[] VIEWS = { "com.galtarel.mak.ui.views.administration.AdministrativeView",
			"com.galtarel.mak.ui.views.debug.DebugServerView", "com.galtarel.mak.ui.views.crossref.CrossRefView" };

	/** The MAK perspective opens with the navigator shown, its Error Log among its views, and each of its MAK views opens in it. */
	@Test
	public void opensWithItsViews() throws Exception {
		IWorkbench workbench = PlatformUI.getWorkbench();
		// Switches the active window's page to the perspective.
		IWorkbenchPage page = workbench.showPerspective(PERSPECTIVE, workbench.getActiveWorkbenchWindow());
		assertEquals(PERSPECTIVE, page.getPerspective().getId());
		assertMAKView(NAVIGATOR, page.findView(NAVIGATOR));
		// Only a reference is required, since the Error Log may be stacked without being created.
		assertNotNull("the Error Log is not in the perspective", page.findViewReference("org.eclipse.pde.runtime.LogView"));
		for (String id : VIEWS) {
			assertNotNull(id + " is not in the perspective", page.findViewReference(id));
			// showView creates the view, so a view that fails to open is caught here rather than
			// by the reference check.
			assertMAKView(id, page.showView(id));
		}
	}

	/** A view that fails to open is replaced by the workbench's error view. */
	private static void assertMAKView(String id, IViewPart view) {
		assertNotNull(id + " is not shown", view);
		assertTrue(id + " failed to open: " + view, view.getClass().getName().startsWith("com.galtarel.mak.ui.views."));
	}
}
