/*
 * Drives the language editor as a user would, through its record table and detail fields. open()
 * lists the language file through the project's system, gets the entity under the action number
 * AN24, opens it, and polls until the record table has rows. select() picks a row by the id in its
 * third column; press() fires a tool bar action; save() writes the editor and returns the delta
 * XML from the MVX component project's src/lng folder. Both tests share one static fixture, and
 * the action log is created once before either runs.
 */
package com.galtarel.mak.tests.ui;

import static com.galtarel.mak.tests.ui.WizardDriver.after;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.language.LanguageEntityContainer;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.ui.model.AbstractUIEntity;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.e4.ui.model.application.ui.basic.MPart;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CCombo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The language editor on the stand-in's message file MVXMSGGB and constants file MVXCONGB, got under an A/N and
 * opened as the navigator opens an entity: it lists their records, shows the field types and lengths they have in
 * the master XML, and a record locked, edited and saved is written to the delta XML with them unchanged.
 */
public class LanguageEditorTest {

	private static M3Fixture s_fixture;

	@BeforeClass
	public static void setUp() throws Exception {
		s_fixture = M3Fixture.startWithProjects();
		M3Fixture.waitForJobs();
		// open() gets each entity under this same action number AN24 and sets it on the entity.
		ActionLogManager.createNewActionLog(s_fixture.getSystem(), "AN24", "Language editor");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (s_fixture != null) {
			// Editors are closed unsaved while the workbench page still exists, before the fixture
			// they show is torn down.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			s_fixture.tearDown();
		}
	}

	@Test
	public void messageFileShowsTypesAndSavesTheEditOnly() throws Exception {
		Composite editor = open("MVXMSGGB");
		// select() returns every id in the table, so this checks the count and order of the
		// records: three rows.
		assertEquals("[MM00001, MM00002, WITNOAA]", select(editor, "MM00002").toString());
		// The delta writes this type as *DEC, so the field shows it without the leading '*'.
		assertEquals("DEC", after(editor, "Type 1:", CCombo.class).getText());
		assertEquals("15", after(editor, "Length 1:", Text.class).getText());
		assertEquals("6", after(editor, "Decimals 1:", Text.class).getText());
		assertEquals("15", after(editor, "Length 2:", Text.class).getText());

		press(editor, "Lock");
		Text message = after(editor, "Message:", Text.class);
		// save() strips all white space, so the appended " now" is expected as ...onhandnow, with
		// '&' escaped as &amp; in the XML.
		message.setText(message.getText() + " now");
		String delta = save();
		assertTrue(delta, delta.contains("<row><COMSID>MM00002</COMSID><COLANC>GB</COLANC><COLEVL>0</COLEVL>"
			+ "<COFTT1>*DEC</COFTT1><COFTL1>15</COFTL1><COFTD1>6</COFTD1><COFTT2>*DEC</COFTT2><COFTL2>15</COFTL2><COFTD2>6</COFTD2>"
			+ "<COFTT3></COFTT3><COFTL3></COFTL3><COFTD3></COFTD3><COFTT4></COFTT4><COFTL4></COFTL4><COFTD4></COFTD4>"
			+ "<COMSG>Quantity&amp;1ismorethanthe&amp;2onhandnow</COMSG></row>"));
		// Splitting on "<row>" yields one more piece than there are rows; subtracting 1 leaves the
		// row count, so only the edited MM00002 is written.
		assertEquals(delta, 1, delta.split("<row>").length - 1);
	}

	@Test
	public void constantsFileShowsItsTextsAndSavesTheEditOnly() throws Exception {
		Composite editor = open("MVXCONGB");
		assertEquals("[PMMS001, WITNOAA]", select(editor, "WITNOAA").toString());
		assertEquals("Item number", after(editor, "AA text:", Text.class).getText());
		assertEquals("Itm", after(editor, "3 characters:", Text.class).getText());
		assertEquals("Item no", after(editor, "10 characters:", Text.class).getText());
		assertEquals("Item number", after(editor, "15 characters:", Text.class).getText());
		assertEquals("number", after(editor, "Column heading 2:", Text.class).getText());

		press(editor, "Lock");
		// Only the 5-character text changes; the other texts must come back unchanged in the
		// delta.
		after(editor, "5 characters:", Text.class).setText("Itemn");
		String delta = save();
		String field = "<COLANC>GB</COLANC><COLEVL>0</COLEVL><COFTT1>*CHAR</COFTT1><COFTL1>15</COFTL1><COFTD1></COFTD1>";
		// WITNOAA is written as several rows whose ids end in AA, 03 and 10, each with the same
		// field prefix; only the AA row must be followed directly by COFTT2.
		for (String row : new String[] { "AA</COMSID>" + field + "<COFTT2>", "03</COMSID>" + field, "10</COMSID>" + field }) {
			assertTrue(row + " in " + delta, delta.contains("<COMSID>WITNO" + row));
		}
		// The edited Itemn must appear beside the unchanged texts, all without white space,
		// because save() strips it.
		assertTrue(delta, delta.contains("<COMSG>Itemnumber*CHAR150</COMSG>") && delta.contains("<COMSG>Itm</COMSG>")
			&& delta.contains("<COMSG>Itemn</COMSG>") && delta.contains("<COMSG>Itemno</COMSG>")
			&& delta.contains("<COMSG>number</COMSG>"));
	}

	/** Gets the language file under the A/N and opens it as the navigator's Open does; waits for its records. */
	private static Composite open(String name) throws Exception {
		Project project = s_fixture.getProject();
		// Indexing [0] throws if no file of that name is listed, so a missing file fails here.
		FileObject remote = project.getMovexSystem().listLanguagesFiles(name, new NullProgressMonitor())[0];
		Entity entity = s_fixture.get(LanguageEntityContainer.ENTITY_TYPE_NAME, remote, "AN24");
		entity.setActionNumber("AN24");
		AbstractUIEntity.open(entity);
		IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		assertEquals("com.galtarel.mak.ui.editors.LanguageModifiedEditor", editor.getSite().getId());
		// The editor's composite is reached through its e4 MPart, whose widget holds the record
		// table and the fields.
		Composite widget = (Composite) editor.getSite().getService(MPart.class).getWidget();
		Table records = PageDriver.find(widget, Table.class).get(0);
		// Waits up to 30 s, running jobs and sleeping 20 ms between checks; on timeout it returns
		// with an empty table and the later assertions fail.
		for (long end = System.currentTimeMillis() + 30000; records.getItemCount() == 0 && System.currentTimeMillis() < end;) {
			M3Fixture.waitForJobs();
			Thread.sleep(20);
		}
		return widget;
	}

	/** Selects the record as a click on its row does; returns the ids the record table shows. */
	private static List<String> select(Composite editor, String id) throws Exception {
		Table records = PageDriver.find(editor, Table.class).get(0);
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < records.getItemCount(); i++) {
			// Column 2 holds the record id.
			String shown = records.getItem(i).getText(2);
			ids.add(shown);
			if (id.equals(shown)) {
				records.setSelection(i);
				// Table.setSelection fires no Selection event, so the listeners are notified by
				// hand, as a click would. The loop still reads every row, so the full id list is
				// returned.
				records.notifyListeners(SWT.Selection, new Event());
			}
		}
		// Lets the jobs the selection starts finish before the caller reads the fields.
		M3Fixture.waitForJobs();
		return ids;
	}

	/** Presses an action of the record table's tool bar. */
	private static void press(Composite editor, String action) throws Exception {
		for (ToolBar bar : PageDriver.find(editor, ToolBar.class)) {
			for (ToolItem item : bar.getItems()) {
				if (action.equals(item.getText())) {
					item.notifyListeners(SWT.Selection, new Event());
					M3Fixture.waitForJobs();
					return;
				}
			}
		}
		// Reached only when no tool item of any tool bar has that text.
		throw new AssertionError("no action " + action);
	}

	/** Saves the active editor; returns the delta XML it wrote, without white space. */
	private static String save() throws Exception {
		IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
		IEditorPart editor = page.getActiveEditor();
		// An editor that is not dirty fails here, rather than the test reading an older delta
		// file.
		assertTrue(editor.isDirty());
		page.saveEditor(editor, false);
		M3Fixture.waitForJobs();
		// The delta file is named after the editor title plus .xml. White space is removed so that
		// comparisons ignore formatting.
		String name = editor.getTitle() + ".xml";
		return Files.readString(s_fixture.getComponentProject("MVX").getFolder("src").getFolder("lng").getFile(name).getLocation()
			.toFile().toPath()).replaceAll("\\s", "");
	}
}
