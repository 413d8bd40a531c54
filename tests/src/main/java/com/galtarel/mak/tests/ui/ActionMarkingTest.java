package com.galtarel.mak.tests.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The action markings of the Java editor on a local program source with \n line endings (MMS001 of the M3 tree
 * copy in the MVX component project): Mark as Added on a part of one line marks that line alone; after saving,
 * Clear Action Markings (IDSTool and the marking remover program) gives the line back without its marking.
 */
public class ActionMarkingTest {

	private static M3Fixture s_fixture;

	@BeforeClass
	public static void setUp() throws Exception {
		s_fixture = M3Fixture.startWithProjects();
		M3Fixture.waitForJobs();
	}

	@AfterClass
	public static void tearDown() throws Exception {
		if (s_fixture != null) {
			// Unsaved changes are dropped, so no save prompt blocks the teardown that deletes the
			// projects.
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
			s_fixture.tearDown();
		}
	}

	@Test
	public void marksOneLineAndClearsItsMarking() throws Exception {
		String source = Files.readString(new File(s_fixture.getRoot(), "MVX/1420/base/src/mvx/app/pgm/MMS001.java").toPath());
		ITextEditor editor = open(source);
		IWorkbenchPage page = editor.getSite().getPage();
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		IHandlerService handlers = editor.getSite().getService(IHandlerService.class);

		String line = "\tprivate final MITMAS m_item = new MITMAS();";
		// Five characters from the tenth of the line: a part of one line, not the whole line.
		editor.selectAndReveal(source.indexOf(line) + 10, 5);
		M3Fixture.waitForJobs();
		handlers.executeCommand("com.galtarel.mak.ui.commands.markAsAdded", null);
		List<String> marked = new ArrayList<String>();
		// The source has \n line endings, so splitting on \n gives its lines.
		for (String text : document.get().split("\n")) {
			if (text.contains("//A\t")) {
				marked.add(text);
			}
		}
		assertEquals(1, marked.size());
		// The marking is appended to the line as " \t\t//A\t".
		assertTrue(marked.get(0), marked.get(0).startsWith(line + " \t\t//A\t"));
		// Only that one line grew, by its marking: the document is longer than the source by
		// exactly marked length − line length.
		assertEquals(source.length() + marked.get(0).length() - line.length(), document.get().length());

		// Saved first, because Clear Action Markings works on the file, not on the editor's
		// document.
		editor.doSave(null);
		handlers.executeCommand("com.galtarel.mak.ui.commands.clearActions", null);
		// At most 100 × 50 ms = 5 s; events are dispatched so the editor can take up the changed
		// file.
		for (int i = 0; i < 100 && document.get().contains("//A\t"); i++) {
			while (Display.getCurrent().readAndDispatch()) {
				// the editor takes up the file's new contents
			}
			Thread.sleep(50);
		}
		// the line as it was; IDSTool declares the modification arrays of the source's header
		String cleared = Files.readString(((IFileEditorInput) editor.getEditorInput()).getFile().getLocation().toFile().toPath());
		// The \n on both sides proves the whole line is back, with nothing after it.
		assertTrue(cleared, !cleared.contains("//A\t") && cleared.contains("\n" + line + "\n"));
		// The editor shows exactly what is on disk.
		assertEquals(cleared, document.get());
		page.closeEditor(editor, false);
	}

	/** Mark as Added on the last line of a source that does not end with a line delimiter marks the whole line. */
	@Test
	public void marksTheLastLineWithoutLineDelimiter() throws Exception {
		// stripTrailing drops the final line delimiter, so the last line, "}", ends the file.
		String source = Files.readString(new File(s_fixture.getRoot(), "MVX/1420/base/src/mvx/app/pgm/MMS001.java").toPath()).stripTrailing();
		ITextEditor editor = open(source);
		IDocument document = editor.getDocumentProvider().getDocument(editor.getEditorInput());

		// Caret on the last character with an empty selection.
		editor.selectAndReveal(source.length() - 1, 0);
		M3Fixture.waitForJobs();
		editor.getSite().getService(IHandlerService.class).executeCommand("com.galtarel.mak.ui.commands.markAsAdded", null);
		String text = document.get();
		String last = text.substring(text.lastIndexOf('\n') + 1);
		// Everything before the final "}" is unchanged; only the last line carries the marking.
		assertTrue(last, last.startsWith("} \t\t//A\t") && text.startsWith(source.substring(0, source.length() - 1)));
		editor.getSite().getPage().closeEditor(editor, false);
	}

	/** Writes the source as MMS001 of the MVX component project and opens it in the Java editor. */
	private static ITextEditor open(String source) throws Exception {
		IProject component = s_fixture.getComponentProject("MVX");
		IFile file = component.getFile("src/mvx/app/pgm/MMS001.java");
		Path local = file.getLocation().toFile().toPath();
		Files.createDirectories(local.getParent());
		Files.writeString(local, source);
		component.refreshLocal(IResource.DEPTH_INFINITE, null);
		return (ITextEditor) IDE.openEditor(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(), file,
			"org.eclipse.jdt.ui.CompilationUnitEditor");
	}
}
