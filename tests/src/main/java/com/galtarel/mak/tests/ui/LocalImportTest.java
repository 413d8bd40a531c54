/*
 * Starts a fresh fixture in the test and, in tearDown, closes the dialog and editors before
 * tearing the fixture down. The test finds the fixture project's Local folder in the navigator and
 * runs the local import wizard on that folder's resource. It feeds one source file through the
 * page's private add and update methods, finishes, then finds the imported XML among the Local
 * folder's children and opens it with the navigator's OpenAction.
 */
package com.galtarel.mak.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.model.UILocalEntity;
import com.galtarel.mak.ui.model.UILocalFolder;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.ui.views.navigator.actions.OpenAction;
import com.galtarel.mak.ui.wizards.importlocal.LocalImportWizard;

import java.io.File;
import java.lang.reflect.Method;

import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

public class LocalImportTest {

	private M3Fixture m_fixture;
	private WizardDialog m_dialog;

	@After
	public void tearDown() throws Exception {
		// Order matters: the dialog and editors go before the fixture whose files they use.
		WizardDriver.close(m_dialog);
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
		if (m_fixture != null) {
			m_fixture.tearDown();
		}
	}

	/**
	 * Local > Import... of the OUT source MMS001OUT.java writes its Out interface XML into the Local folder, and Open of that
	 * file in the navigator shows it in the text editor.
	 */
	@Test
	public void importsOutSourceAndOpensItsXml() throws Exception {
		// Stored in the field at once, so tearDown cleans up even when a later step fails.
		M3Fixture fixture = m_fixture = M3Fixture.startWithProjects();
		M3Fixture.waitForJobs();
		TreeViewer viewer = (TreeViewer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(MAKNavigator.class.getName()).getSite().getSelectionProvider();
		viewer.refresh();
		UILocalFolder local = null;
		for (TreeItem item : viewer.getTree().getItems()) {
			if (item.getData() instanceof UIProject && ((UIProject) item.getData()).getProject() == fixture.getProject()) {
				// The Local folder is taken as the project's first child. The loop does not break,
				// so the last matching project item wins; the assertion below catches no match.
				local = (UILocalFolder) ((UIProject) item.getData()).getChildren()[0];
			}
		}
		assertNotNull("the navigator shows no Local folder", local);

		// as ImportToLocalAction opens it; the file is added as its Add Files... button adds the file chosen
		IFolder folder = (IFolder) local.getLocalFolder().getActualResource();
		LocalImportWizard wizard = new LocalImportWizard(fixture.getSystem());
		wizard.init(PlatformUI.getWorkbench(), new StructuredSelection(folder));
		m_dialog = WizardDriver.open(wizard);
		IWizardPage page = m_dialog.getCurrentPage();
		// getDeclaredMethod finds only methods declared on the page's own class, not inherited
		// ones; both are private, hence setAccessible.
		Method add = page.getClass().getDeclaredMethod("add", File.class);
		Method update = page.getClass().getDeclaredMethod("update");
		add.setAccessible(true);
		update.setAccessible(true);
		// The source lies under the fixture root. Its XML is expected at the same package path,
		// mvx/out/obj, inside the Local folder.
		add.invoke(page, new File(fixture.getRoot(), "MVX/1420/base/src/mvx/out/obj/MMS001OUT.java"));
		update.invoke(page);
		WizardDriver.finish(m_dialog);
		assertTrue(folder.getFile("mvx/out/obj/MMS001OUT.xml").exists());

		UILocalEntity xml = null;
		for (Object child : local.getChildren()) {
			// Matched by file name only; the last match wins.
			if (child instanceof UILocalEntity && ((UILocalEntity) child).getFile().getName().equals("MMS001OUT.xml")) {
				xml = (UILocalEntity) child;
			}
		}
		assertNotNull("the Local folder shows no MMS001OUT.xml", xml);
		OpenAction open = new OpenAction();
		// The selection is handed to the action before run(), as a navigator selection change
		// would.
		open.selectionChanged(new StructuredSelection(xml));
		open.run();
		IWorkbenchPage workbenchPage = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = workbenchPage.getActiveEditor();
		assertNotNull("no editor opened", editor);
		assertEquals("MMS001OUT.xml", editor.getEditorInput().getName());
		// The text editor's Control adapter is its StyledText; the check looks for record format
		// MMS00102 with its original stream name MMS001PF.
		String shown = ((StyledText) editor.getAdapter(Control.class)).getText();
		assertTrue(shown, shown.contains("StreamName=\"MMS001PF\" Name=\"MMS00102\""));
	}
}
