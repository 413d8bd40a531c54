package com.galtarel.mak.tests.ui;

import static com.galtarel.mak.tests.ui.PageDriver.key;
import static com.galtarel.mak.tests.ui.PageDriver.post;
import static com.galtarel.mak.tests.ui.PageDriver.settle;
import static com.galtarel.mak.tests.ui.WizardDriver.after;
import static com.galtarel.mak.tests.ui.WizardDriver.button;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.common.widgets.EntityBrowseContentProposal;
import com.galtarel.mak.ui.common.widgets.EntityBrowseProposalAdapter;
import com.galtarel.mak.ui.common.widgets.EntityBrowseWidget;
import com.galtarel.mak.ui.editors.outinterface.OutInterfaceEditor;
import com.galtarel.mak.ui.model.UIProject;
import com.galtarel.mak.ui.views.navigator.MAKNavigator;
import com.galtarel.mak.ui.wizards.get.GetROWizard;
import com.galtarel.mak.ui.wizards.get.GetWizard;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.dialogs.DialogPage;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The Get wizards, opened as the navigator's Get actions open them and driven with posted mouse
 * and key events. One fixture serves the whole class; the dialog is closed after each test.
 */
public class GetWizardTest {

	/** The entity types of the filter check boxes of the entity browser, by their labels. */
	private static final String[][] FILTER = { { "OutInterface", "Out interfaces" }, { "Language", "Language files" },
			{ "Program", "Programs" }, { "ViewDefinition", "View definitions" }, { "FieldHelp", "Field Helps" },
			{ "DatabaseInterface", "Database interfaces" }, { "Datastructure", "Data structures" } };

	private static M3Fixture s_fixture;
	private WizardDialog m_dialog;

	@BeforeClass
	public static void setUp() throws Exception {
		s_fixture = M3Fixture.startWithProjects();
		M3Fixture.waitForJobs();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (s_fixture != null) {
			s_fixture.tearDown();
		}
	}

	@After
	public void closeDialog() {
		// After every test, so a failed one leaves no modal wizard for the next.
		WizardDriver.close(m_dialog);
	}

	/**
	 * Get (no lock) of the OUT interface MMS001OUT copies it into the MVX/OutInterface folder of the environment project and
	 * opens it in its editor, whose tree shows its record formats; a record format's stream suffix changed in the editor is
	 * saved to the file, and so is a field added and named with typed keys once its name has five or six characters.
	 */
	@Test
	public void getsOutInterfaceIntoProject() throws Exception {
		Project project = s_fixture.getProject();
		Shell shell = openWizard(project, new GetWizard());
		// Unchecked: the Out interface is got without a lock.
		WizardDriver.check(after(shell, "Create lock:", Button.class), false);
		List<EntityBrowseContentProposal> found = propose(shell, project, "MMS001OUT");
		assertEquals(1, found.size());
		assertEquals("OutInterface", found.get(0).getType());
		accept(shell, found.get(0));
		WizardDriver.finish(m_dialog);
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = page.getActiveEditor();
		assertNotNull("no editor opened", editor);
		assertEquals("com.galtarel.mak.ui.editors.OutInterfaceEditor", editor.getSite().getId());
		// in the component's type folder of the environment project
		IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
		IFolder folder = s_fixture.getEnvironmentProject().getFolder("MVX/OutInterface");
		// The file is placed by location prefix: it must lie under MVX/OutInterface of the
		// environment project.
		assertTrue(file.getLocation().toString(), file.exists() && file.getName().startsWith("MMS001OUT")
				&& folder.getLocation().isPrefixOf(file.getLocation()));
		try {
			TreeViewer tree = ((OutInterfaceEditor) editor).getViewer();
			tree.expandAll();
			assertEquals("the tree shows no record formats and pages", 2, tree.getTree().getItemCount());
			TreeItem records = tree.getTree().getItem(0);
			assertEquals("Record Formats", records.getText());
			assertEquals("[MMS00101, MMS00102]", Arrays.stream(records.getItems()).map(TreeItem::getText).toList().toString());
			// the second record format in the details page: its stream suffix PF becomes P2, then File > Save
			tree.setSelection(new StructuredSelection(records.getItem(1).getData()), true);
			Text suffix = after(tree.getTree().getShell(), "Suffix:", Text.class);
			assertEquals("PF", suffix.getText());
			suffix.setText("P2");
			assertTrue(editor.isDirty());
			page.saveEditor(editor, false);
			assertFalse(editor.isDirty());
			String saved = new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
			// The new suffix gives the stream name MMS001P2.
			assertTrue(saved, saved.contains("StreamName=\"MMS001P2\" Name=\"MMS00102\""));
			// Add on the first record format, then the new field named with typed keys: lower case and '-' are
			// dropped, a name of four characters is refused on save, one of six is saved
			tree.setSelection(new StructuredSelection(records.getItem(0).getData()), true);
			Display display = tree.getTree().getDisplay();
			ToolItem add = PageDriver.find(tree.getTree().getParent(), ToolBar.class).stream()
					.flatMap(bar -> Arrays.stream(bar.getItems())).filter(item -> "Add".equals(item.getText())).findFirst().get();
			// A ToolItem is not a control, so the click goes to its bounds on the tool bar.
			click(add.getParent(), add.getBounds());
			CCombo name = after(tree.getTree().getShell(), "Field name:", CCombo.class);
			assertEquals("New_field", name.getText());
			click(name, null);
			// End, then nine backspaces erase "New_field" (nine characters). Of "mm-MMXY" the
			// field keeps only MMXY.
			type(display, "\u0017\b\b\b\b\b\b\b\b\bmm-MMXY");
			assertEquals("MMXY", name.getText());
			click(after(name.getParent(), "Length:", Text.class), null);
			type(display, "7");
			click(after(name.getParent(), "Decimals:", Text.class), null);
			type(display, "0");
			// Four characters are refused on save, and the editor stays dirty.
			assertEquals("The field name must have five or six characters and start with a letter.", save(display));
			assertTrue(editor.isDirty());
			click(name, null);
			// End, then Z1: MMXYZ1 has six characters and is saved.
			type(display, "\u0017Z1");
			assertNull(save(display));
			assertFalse(editor.isDirty());
			saved = new String(Files.readAllBytes(file.getLocation().toFile().toPath()), StandardCharsets.UTF_8);
			assertTrue(saved, saved.contains("Name=\"MMXYZ1\" OverriddenName=\"MMXYZ1\" Length=\"7\""));
			// The new field comes after MMCONO in the first record format.
			assertEquals("[MMCONO, MMXYZ1]", Arrays.stream(records.getItem(0).getItems()).map(TreeItem::getText).toList().toString());
		} finally {
			page.closeEditor(editor, false);
		}
	}

	/** Clicks a control (or the bounds of an item on it) as a user does: the pointer moves there, button 1 goes down and up. */
	private static void click(Control control, Rectangle bounds) throws InterruptedException {
		// With no bounds the whole control is the target; a control of 80 × 20 is clicked at (40,
		// 10).
		Rectangle at = bounds != null ? bounds : new Rectangle(0, 0, control.getSize().x, control.getSize().y);
		Point corner = control.getShell().toDisplay(1, 1);
		Point center = control.toDisplay(at.x + at.width / 2, at.y + at.height / 2);
		// Starting from the shell's corner makes the move to the center a real pointer move onto
		// the control.
		post(control.getDisplay(), SWT.MouseMove, corner.x, corner.y, 0, 0, (char) 0);
		for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
			// Button 1 for down and up; 0 for the move.
			post(control.getDisplay(), type, center.x, center.y, type == SWT.MouseMove ? 0 : 1, 0, (char) 0);
		}
		// off the control again, so that no tool tip opens (without a window manager, its window takes the keys)
		post(control.getDisplay(), SWT.MouseMove, corner.x, corner.y, 0, 0, (char) 0);
		settle(control.getDisplay(), 1000);
	}

	/** Types keys as a user does, with Shift held for a capital; \u0017 stands for End. */
	private static void type(Display display, String keys) throws InterruptedException {
		for (char c : keys.toCharArray()) {
			// Shift goes down before a capital and comes up after its key up.
			boolean shift = Character.isUpperCase(c);
			for (int type : new int[] { SWT.KeyDown, SWT.KeyUp }) {
				if (shift && type == SWT.KeyDown) {
					post(display, type, 0, 0, 0, SWT.SHIFT, (char) 0);
				}
				post(display, type, 0, 0, 0, c == '\u0017' ? SWT.END : c == SWT.BS ? SWT.BS : 0, c == '\u0017' ? 0 : c);
			}
			if (shift) {
				post(display, SWT.KeyUp, 0, 0, 0, SWT.SHIFT, (char) 0);
			}
		}
		settle(display, 1000);
	}

	/** Presses Ctrl+S; returns the message of the error dialog that the save opened (OKed with a click), or null. */
	private static String save(Display display) throws Exception {
		return ok(display, "Error", () -> {
			key(display, SWT.CTRL, 's');
			settle(display, 1000);
			return null;
		});
	}

	/**
	 * Runs an action and OKs the dialog with that title that it opens, with a click on its default button; returns the
	 * dialog's message (its first label with a text), or null when none opened.
	 */
	private static String ok(Display display, String title, Callable<?> action) throws Exception {
		String[] message = { null };
		Runnable ok = new Runnable() {
			public void run() {
				for (Shell dialog : display.getShells()) {
					// Only while no message is taken yet, so the dialog is read and clicked once.
					if (title.equals(dialog.getText()) && dialog.isVisible() && message[0] == null) {
						message[0] = PageDriver.find(dialog, Label.class).stream().map(Label::getText)
								.filter(text -> !text.isEmpty()).findFirst().orElse("");
						Button button = dialog.getDefaultButton();
						Point center = button.toDisplay(button.getSize().x / 2, button.getSize().y / 2);
						for (int type : new int[] { SWT.MouseMove, SWT.MouseDown, SWT.MouseUp }) {
							post(display, type, center.x, center.y, type == SWT.MouseMove ? 0 : 1, 0, (char) 0);
						}
					}
				}
				// Reschedules itself every 200 ms until cancelled in the finally block.
				display.timerExec(200, this);
			}
		};
		display.timerExec(200, ok);
		try {
			action.call();
		} finally {
			// -1 cancels the timer. A dialog with that title still open is then closed, so it
			// cannot block later steps.
			display.timerExec(-1, ok);
			for (Shell dialog : display.getShells()) {
				if (title.equals(dialog.getText())) {
					dialog.close();
				}
			}
		}
		// null when no dialog with that title was seen; "" when it had no label with text.
		return message[0];
	}

	/** Without a licence key, a Program cannot be got with a lock (the default): the page refuses and cannot finish. */
	@Test
	public void programLockIsRefusedWithoutLicence() throws Exception {
		Project project = s_fixture.getProject();
		Shell shell = openWizard(project, new GetWizard());
		// Create lock is checked by default.
		assertTrue(after(shell, "Create lock:", Button.class).getSelection());
		for (EntityBrowseContentProposal proposal : propose(shell, project, "MMS001")) {
			if (proposal.getType().equals("Program")) {
				accept(shell, proposal);
			}
		}
		// The refused get offers no further page.
		assertEquals(1, ((GetWizard) m_dialog.getCurrentPage().getWizard()).getPages().length);
		assertFalse(m_dialog.getCurrentPage().isPageComplete());
		assertEquals("You are not authorized to lock entities of type 'Program' according to current Access Control settings",
				((DialogPage) m_dialog.getCurrentPage()).getMessage());
	}

	/**
	 * Get > Program read-only... copies MMS001 into the debug folder and opens it read-only in the Java editor; a click on
	 * the X of the editor's tab deletes the copy, so that the same program is got read-only again. Got again while its
	 * editor is open, the copy takes the program as changed on the server meanwhile.
	 */
	@Test
	public void getsProgramReadOnlyAgainAfterItsTabIsClosed() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		try {
			// Twice: the second get proves that closing the tab deleted the copy and that the get
			// works again.
			for (int i = 0; i < 2; i++) {
				IEditorPart editor = getProgramReadOnly(page);
				Display display = editor.getSite().getShell().getDisplay();
				IFile file = ((IFileEditorInput) editor.getEditorInput()).getFile();
				assertEquals("debug/mvx/app/pgm/MMS001.java", file.getProjectRelativePath().toString());
				assertTrue(file.isReadOnly());
				StyledText text = (StyledText) editor.getAdapter(Control.class);
				assertTrue(text.getText(), text.getText().contains("public class MMS001 {"));
				if (i == 0) {
					// got again while its editor is open, the program changed on the server: the editor shows the change
					File remote = new File(s_fixture.getRoot(), "env/DEV/Fix/MVX/HFix/src/mvx/app/pgm/MMS001.java");
					Files.writeString(remote.toPath(), Files.readString(remote.toPath()) + "// changed on the server\n");
					// A get while the editor is open reuses that editor.
					assertSame(editor, getProgramReadOnly(page));
					settle(display, 500);
					assertTrue(text.getText(), text.getText().contains("// changed on the server") && file.isReadOnly());
				}
				// a click on the X of the selected tab, where its folder drew it; xdotool's, as GTK 3 puts a button that
				// Display.post sends at the wrong place on a drawn tab
				Composite tabs = text.getParent();
				while (!(tabs instanceof CTabFolder)) {
					tabs = tabs.getParent();
				}
				// closeRect is private to CTabItem and read by reflection; this breaks if SWT
				// renames it.
				Field close = CTabItem.class.getDeclaredField("closeRect");
				close.setAccessible(true);
				// The folder must have drawn the tab before its close rectangle is read.
				settle(display, 500);
				Rectangle x = (Rectangle) close.get(((CTabFolder) tabs).getSelection());
				Point at = tabs.toDisplay(x.x + x.width / 2, x.y + x.height / 2);
				// Needs xdotool on the PATH and an X display. waitFor returns once the click has
				// been sent.
				new ProcessBuilder("xdotool", "mousemove", "" + at.x, "" + at.y, "click", "1").inheritIO().start().waitFor();
				settle(display, 1000);
				assertNull(page.getActiveEditor());
				assertFalse("the copy is left after its tab's close", file.exists());
			}
		} finally {
			page.closeAllEditors(false);
		}
	}

	/** Gets MMS001 through Get > Program read-only... and OKs the dialog before its editor opens. */
	private IEditorPart getProgramReadOnly(IWorkbenchPage page) throws Exception {
		Shell shell = openWizard(s_fixture.getProject(), new GetROWizard());
		// The table is filled by a job, hence the wait.
		after(shell, "Name:", Text.class).setText("MMS001");
		M3Fixture.waitForJobs();
		Table table = PageDriver.find(shell, Table.class).get(0);
		click(table, table.getItem(0).getBounds());
		// The timer is armed before Finish, which returns only after the information dialog is
		// OKed.
		assertNotNull("no dialog tells the program opens read-only", ok(shell.getDisplay(), "Opening information", () -> {
			WizardDriver.finish(m_dialog);
			return null;
		}));
		return page.getActiveEditor();
	}

	/** Opens a Get wizard as the navigator's Get actions do, on the navigator's selection of the project. */
	private Shell openWizard(Project project, INewWizard wizard) throws Exception {
		TreeViewer viewer = (TreeViewer) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
				.showView(MAKNavigator.class.getName()).getSite().getSelectionProvider();
		viewer.refresh();
		for (TreeItem item : viewer.getTree().getItems()) {
			// The project is matched by identity.
			if (item.getData() instanceof UIProject && ((UIProject) item.getData()).getProject() == project) {
				viewer.setSelection(new StructuredSelection(item.getData()));
			}
		}
		// The wizard is initialized with the navigator's selection, as the navigator's actions do.
		wizard.init(PlatformUI.getWorkbench(), (IStructuredSelection) viewer.getSelection());
		m_dialog = WizardDriver.open(wizard);
		return m_dialog.getShell();
	}

	/** Types a name into the entity browser and returns what its content assist proposes, under its filter check boxes. */
	private static List<EntityBrowseContentProposal> propose(Shell shell, Project project, String name) throws Exception {
		EntityBrowseWidget browser = PageDriver.find(shell, EntityBrowseWidget.class).get(0);
		Text text = after(browser, "Name:", Text.class);
		text.setText(name);
		Map<String, Object> filter = new HashMap<String, Object>();
		// Every filter box goes into the map, View definitions too; it is unchecked just below.
		for (String[] type : FILTER) {
			filter.put(type[0], button(browser, type[1]));
		}
		// view definitions are not searched: the system's view path is never set (listViewDefinitions fails on it)
		WizardDriver.check(button(browser, "View definitions"), false);
		// The adapter is built here, with the widget's check boxes, and asked directly, so no
		// popup is needed.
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
		EntityBrowseWidget browser = PageDriver.find(shell, EntityBrowseWidget.class).get(0);
		// doAddEntity is private and invoked by reflection; renaming it breaks this test.
		Method accept = EntityBrowseWidget.class.getDeclaredMethod("doAddEntity", IContentProposal.class);
		accept.setAccessible(true);
		accept.invoke(browser, proposal);
	}
}
