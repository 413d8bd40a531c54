/*
 * Writes CSYMMC language files into a temporary folder and loads them with MvxLanguageManager. One
 * file is saved, reloaded and filtered. Several files of one configuration are merged in search
 * order. Two malformed files are refused with MvxLanguageException.
 */
package com.galtarel.mak.util.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MvxLanguageManagerTest {

	@Rule
	public TemporaryFolder m_folder = new TemporaryFolder();

	/**
	 * Wraps the rows in a CSYMMC root whose version attribute is what getVersion later returns.
	 */
	private File write(File folder, String name, String rows) throws Exception {
		File file = new File(folder, name);
		FileUtils.writeStringToFile(file, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<db:CSYMMC xmlns:db=\"http://www.galtarel.com/mvx/db/data/CSYMMC\" version=\"me;test;x\">\n"
				+ rows + "</db:CSYMMC>\n", "UTF-8");
		return file;
	}

	/**
	 * One constant: its id, language GB and its text.
	 */
	private static String row(String id, String text) {
		return "<row><COMSID>" + id + "</COMSID><COLANC>GB</COLANC><COMSG>" + text + "</COMSG></row>\n";
	}

	@Test
	public void savesLoadsAndFiltersALanguageFile() throws Exception {
		File file = write(m_folder.getRoot(), "MVXCONGB.lng", row("WCUNO", "Customer") + row("WITNO", "Item"));
		MvxLanguage language = MvxLanguageManager.load(file);
		assertEquals("Customer", language.get("WCUNO"));
		// The & must survive the save and the reload unchanged.
		language.put("WCUNM", "Customer name & address");
		MvxLanguageManager.save(language);

		language = MvxLanguageManager.load(file);
		assertEquals("me;test;x", language.getVersion());
		assertEquals(3, language.asList().size());
		// The id pattern matches WCUNO and WCUNM; "customer.*" matches texts starting with
		// "Customer", so the text match ignores case, and the results keep file order, which puts
		// WCUNM second.
		List<Map.Entry<String, String>> found = language.filter("WCU.*", "customer.*");
		assertEquals(2, found.size());
		assertEquals("WCUNM", found.get(1).getKey());
		assertEquals("Customer name & address", found.get(1).getValue());
		// A null pattern leaves that part unfiltered; ".*item.*" matches only WITNO's "Item".
		assertEquals(1, language.filter(null, ".*item.*").size());
		// "WIT" alone matches no id, so an id pattern must match the whole id, not a part of it.
		assertEquals(0, language.filter("WIT", null).size());
	}

	@Test
	public void mergesTheConstantsOfAConfigurationInSearchOrder() throws Exception {
		File deployed = m_folder.newFolder("deployed");
		File source = m_folder.newFolder("source");
		write(source, "MVXCONGB.lng", row("WCUNO", "Customer") + row("WITNO", "Item"));
		write(source, "MVXCONDE.lng", row("WCUNO", "Kunde"));
		write(deployed, "mvxconde.lng", row("WCUNO", "Kunde (deployed)"));
		write(source, "ABCCONDE.lng", row("WITNO", "Artikel (ABC)"));

		// The folders are searched in the order given, and the ABC files before the MVX ones.
		// WITNO comes from ABCCONDE.lng, and WCUNO from the deployed mvxconde.lng even though its
		// name is in lower case. The GB file plays no part for DE, so WCUNM stays null.
		MvxLanguage language = MvxLanguageManager.load(new File[] { deployed, source }, "ABC", "DE");
		assertEquals("Artikel (ABC)", language.get("WITNO"));
		assertEquals("Kunde (deployed)", language.get("WCUNO"));
		assertNull(language.get("WCUNM"));
		try {
			// deployed holds no SE file, so there is nothing to load.
			MvxLanguageManager.load(new File[] { deployed }, null, "SE");
			fail("Loaded a language without any of its files");
		} catch (MvxLanguageException e) {
			// expected
		}
	}

	@Test
	public void refusesAMalformedLanguageFile() throws Exception {
		File truncated = write(m_folder.getRoot(), "truncated.lng", row("WCUNO", "Customer"));
		// Keeping only the first 150 characters cuts the XML inside the row.
		FileUtils.writeStringToFile(truncated, FileUtils.readFileToString(truncated, "UTF-8").substring(0, 150),
				"UTF-8");
		// A row without COMSID has no id to store its text under.
		File noId = write(m_folder.getRoot(), "noid.lng", "<row><COMSG>Customer</COMSG></row>\n");
		for (File file : new File[] { truncated, noId }) {
			try {
				MvxLanguageManager.load(file);
				fail("Loaded the malformed " + file.getName());
			} catch (MvxLanguageException e) {
				// expected
			}
		}
	}

}
