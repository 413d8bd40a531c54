/*
 * Saves and reloads XMLLog files in a temporary folder. The first test builds a document on a log
 * whose file and parent folders do not exist yet, saves it, reads it back, and checks that saving
 * unchanged content writes identical bytes. The second test loads one file through two XMLLog
 * instances and saves one of them. It then checks that the other's save is refused with
 * SaveConflictException until that instance loads again.
 */
package com.galtarel.mak.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XMLLogTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Appends a <name>text</name> child to the parent, within the given document.
	 */
	private static void addText(Document document, Element parent, String name, String text) {
		Element element = document.createElement(name);
		element.appendChild(document.createTextNode(text));
		parent.appendChild(element);
	}

	@Test
	public void writesALogAndReadsItBack() throws Exception {
		// Neither the file nor its HFix/MVX/created folders exist; exists() turns true only after
		// save.
		File file = new File(m_folder.getRoot(), "HFix/MVX/created/1234_USER.xml");
		XMLLog log = new XMLLog(file);
		assertFalse(log.exists());
		// With no file yet, load yields a document without a root, which the test fills in.
		Document document = log.load();
		Element root = document.createElement("logfile");
		document.appendChild(root);
		Element session = document.createElement("session");
		root.appendChild(session);
		addText(document, session, "id", "1234");
		log.save(true);
		assertTrue(log.exists());

		XMLLog reread = new XMLLog(file);
		Element id = (Element) reread.load().getElementsByTagName("id").item(0);
		assertEquals("1234", id.getTextContent());
		// Saving what was read back changes nothing: the indentation does not grow
		byte[] written = FileUtils.readFileToByteArray(file);
		reread.save(true);
		assertArrayEquals(written, FileUtils.readFileToByteArray(file));
	}

	@Test
	public void refusesToOverwriteAChangeSavedSinceItsLoad() throws Exception {
		File file = m_folder.newFile("log.xml");
		FileUtils.writeStringToFile(file, "<logfile><session/></logfile>", "UTF-8");
		XMLLog mine = new XMLLog(file);
		Document document = mine.load();
		XMLLog theirs = new XMLLog(file);
		Document other = theirs.load();
		addText(other, other.getDocumentElement(), "description", "theirs");
		theirs.save(true);

		addText(document, document.getDocumentElement(), "description", "mine");
		try {
			// theirs was saved after mine loaded the file, so this save must throw and leave their
			// description in the file.
			mine.save(true);
			fail("The change of the other log was overwritten");
		} catch (XMLLog.SaveConflictException e) {
			assertTrue(FileUtils.readFileToString(file, "UTF-8").contains("theirs"));
		}
		// Loading again picks up their change, so the new description is added beside theirs and
		// the save goes through.
		document = mine.load();
		addText(document, document.getDocumentElement(), "description", "mine");
		mine.save(true);
		String content = FileUtils.readFileToString(file, "UTF-8");
		assertTrue(content.contains("theirs") && content.contains("mine"));
	}

}
