package com.galtarel.mak.tests.ui;

import static com.galtarel.mak.tests.ui.WizardDriver.after;
import static com.galtarel.mak.tests.ui.WizardDriver.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.common.widgets.EntityBrowseContentProposal;
import com.galtarel.mak.ui.common.widgets.EntityBrowseProposalAdapter;
import com.galtarel.mak.ui.common.widgets.EntityBrowseWidget;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.ui.wizards.get.GetWizard;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IFile;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.swt.widgets.Display;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class GetWizardTest {

	/** The entity types of the filter check boxes of the entity browser, by their labels. */
	private static final String[][] FILTER = { { "OutInterface", "Out interfaces" }, { "Language", "Language files" },
			{ "Program", "Programs" }, { "ViewDefinition", "View definitions" }, { "FieldHelp", "Field Helps" },
			{ "DatabaseInterface", "Database interfaces" }, { "Datastructure", "Data structures" } };

	private WizardDialog m_dialog;
	private M3Fixture m_fixture;

	@Before
	public void setUp() throws Exception {
		m_fixture = WizardDriver.offUI(M3Fixture::startWithProjects);
	}

	/** The stand-in's DEV has no HFix/VFix activated: MAK warns of it in a dialog when it opens the project. */
	@Before
	public void dismissFixWarning() {
		WizardDriver.dismiss(Display.getCurrent(), "Problems were found in project");
	}

	@After
	public void tearDown() throws Exception {
		if (m_dialog != null && m_dialog.getShell() != null) {
			m_dialog.close();
		}
		if (m_fixture != null) {
			WizardDriver.offUI(() -> {
				m_fixture.tearDown();
				return null;
			});
		}
	}

	/** Get (no lock) of the OUT interface MMS001out copies it into the MVX component project and opens it in its editor. */
	@Test
	public void getsOutInterfaceIntoProject() throws Exception {
		Project project = m_fixture.getProject();
		Shell shell = openWizard(project);
		WizardDriver.check(after(shell, "Create lock:", Button.class), false);
		List<EntityBrowseContentProposal> found = propose(shell, project, "MMS001out");
		assertEquals(1, found.size());
		assertEquals("OutInterface", found.get(0).getType());
		accept(shell, found.get(0));
		WizardDriver.finish(m_dialog);
		IFile file = project.getComponent("MVX").getComponentProject().getFolder("OutInterface").getFile("MMS001out.xml");
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		WizardDriver.waitFor(() -> file.exists() && page.findEditor(new org.eclipse.ui.part.FileEditorInput(file)) != null,
				"MMS001out got and opened");
		IEditorPart editor = page.findEditor(new org.eclipse.ui.part.FileEditorInput(file));
		assertEquals("com.galtarel.mak.ui.editors.OutInterfaceEditor", editor.getSite().getId());
		page.closeEditor(editor, false);
	}

	/** Without a licence key, a Program cannot be got with a lock (the default): the page refuses and cannot finish. */
	@Test
	public void programLockIsRefusedWithoutLicence() throws Exception {
		Project project = m_fixture.getProject();
		Shell shell = openWizard(project);
		assertTrue(after(shell, "Create lock:", Button.class).getSelection());
		for (EntityBrowseContentProposal proposal : propose(shell, project, "MMS001")) {
			if (proposal.getType().equals("Program")) {
				accept(shell, proposal);
			}
		}
		assertEquals(1, ((GetWizard) m_dialog.getCurrentPage().getWizard()).getPages().length);
		assertFalse(m_dialog.getCurrentPage().isPageComplete());
		assertEquals("You are not authorized to lock entities of type 'Program' according to current Access Control settings",
				((DialogPage) m_dialog.getCurrentPage()).getMessage());
	}

	/** Opens the Get wizard as the navigator's Get action does, on the navigator's selection of the project. */
	private Shell openWizard(Project project) throws Exception {
		TreeViewer viewer = (TreeViewer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(MAKNavigator.class.getName()).getSite().getSelectionProvider();
		viewer.refresh();
		for (TreeItem item : viewer.getTree().getItems()) {
			if (item.getData() instanceof UIProject && ((UIProject) item.getData()).getProject() == project) {
				viewer.setSelection(new StructuredSelection(item.getData()));
			}
		}
		GetWizard wizard = new GetWizard();
		wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) viewer.getSelection());
		m_dialog = WizardDriver.open(wizard);
		return m_dialog.getShell();
	}

	/** Types a name into the entity browser and returns what its content assist proposes, under its filter check boxes. */
	private static List<EntityBrowseContentProposal> propose(Shell shell, Project project, String name) throws Exception {
		EntityBrowseWidget browser = WizardDriver.find(shell, EntityBrowseWidget.class).get(0);
		Text text = after(browser, "Name:", Text.class);
		text.setText(name);
		Map<String, Object> filter = new HashMap<String, Object>();
		for (String[] type : FILTER) {
			filter.put(type[0], button(browser, type[1]));
		}
		EntityBrowseProposalAdapter adapter = new EntityBrowseProposalAdapter(filter);
		adapter.setProject(project);
		adapter.addEntityNotFoundListener(message -> {});
		List<EntityBrowseContentProposal> proposals = new ArrayList<EntityBrowseContentProposal>();
		for (IContentProposal proposal : adapter.getProposals(name, name.length())) {
			proposals.add((EntityBrowseContentProposal) proposal);
		}
		return proposals;
	}

	/** Accepts a proposal of the content assist, as pressing Enter on it does. */
	private static void accept(Shell shell, IContentProposal proposal) throws Exception {
		EntityBrowseWidget browser = WizardDriver.find(shell, EntityBrowseWidget.class).get(0);
		Method accept = EntityBrowseWidget.class.getDeclaredMethod("doAddEntity", IContentProposal.class);
		accept.setAccessible(true);
		accept.invoke(browser, proposal);
	}
}
