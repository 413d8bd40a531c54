package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.util.MAKUtilException;
import com.galtarel.mak.util.generators.DataDictionary;
import com.galtarel.mak.util.generators.DictionaryGenerator;
import com.galtarel.mak.util.generators.TableDetails;
import com.galtarel.mak.util.language.MvxLanguage;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * N1/N2: the data dictionary of an M3 system, made by the M3 table XML generator (lib/generatorV12.jar) from the
 * table classes on the system's class path, with the sources' mvx/db/def for the table list.
 */
public class DataDictionaryTest {

	private M3Fixture m_fixture;
	private MovexSystem m_system;
	private File m_output;
	private File[] m_classPath;

	@Before
	public void setUp() throws Exception {
		m_fixture = M3Fixture.start();
		m_system = m_fixture.getSystem();
		m_output = m_system.getDataDictionaryPath().toFile();
		// the class path as ui.util.DataDictionaryWithProgress builds it: the generator, then the M3 class path
		List<File> classPath = new ArrayList<File>();
		// The generator jar goes in first and the system's class path entries follow, in the order
		// the comment above gives.
		classPath.add(MAKCorePlugin.getPath("lib").append("generatorV12.jar").toFile());
		for (M3ClassPathEntry entry : m_system.getClasspath()) {
			classPath.add(entry.getPath().toFile());
		}
		m_classPath = classPath.toArray(new File[classPath.size()]);
	}

	@After
	public void tearDown() throws Exception {
		m_fixture.tearDown();
	}

	/** N2, in the plug-in: table details generated, cached as .ser and read back from the cache. */
	@Test
	public void tableDetailsAreGeneratedAndCached() throws Exception {
		// The source path is passed only here; it supplies the table list from mvx/db/def.
		DataDictionary dictionary = new DataDictionary(m_output, m_classPath, m_system.getSourcePath().toFileArray());
		TableDetails details = dictionary.generateTableDetails("MITMAS", null);
		assertEquals("MITMAS", details.getName());
		assertEquals(4, details.getColumns().length);
		assertEquals("decimal", details.getColumns()[0].getType());
		// The maximum length comes back as the string "30", not as a number.
		assertEquals("30", details.getColumns()[2].getMaxLength());
		assertTrue(new File(m_output, "MITMAS.ser").isFile());
		// A second dictionary with no source path still finds MITMAS and its fourth column. This
		// shows the details are read back from MITMAS.ser in m_output and not generated again.
		assertEquals("MMSTAT", new DataDictionary(m_output, m_classPath, new File[0]).getTableDetails("MITMAS")
			.getColumns()[3].getName());
	}

	/** A table that the class path does not define: the generator writes nothing and the dictionary says so. */
	@Test
	public void unknownTableFails() {
		DataDictionary dictionary = new DataDictionary(m_output, m_classPath, m_system.getSourcePath().toFileArray());
		try {
			dictionary.generateTableDetails("NOSUCH", null);
			fail("a dictionary for a table that does not exist");
		} catch (MAKUtilException e) {
			// The exact message is compared and it names the table asked for, so any change to
			// that wording fails this test.
			assertEquals("Failed to generate dictionary for NOSUCH", e.getMessage());
		}
	}

	/** N1, the command line: a table's .dic, then tables.dic of the tables in mvx/db/def of the source path. */
	@Test
	public void commandLineWritesDicFiles() throws Exception {
		Properties params = new Properties();
		params.setProperty(DictionaryGenerator.OUTPUT_PATH, m_output.getPath());
		params.setProperty(DictionaryGenerator.CLASS_PATH, join(m_classPath));
		params.setProperty(DictionaryGenerator.SOURCE_PATH, join(m_system.getSourcePath().toFileArray()));
		File file = new File(m_fixture.getRoot(), "params.properties");
		// The stream is closed before main runs, so the properties are fully written when the
		// generator reads the file.
		try (OutputStream out = new FileOutputStream(file)) {
			params.store(out, null);
		}

		// With a table name after the parameters file, main writes that table's .dic.
		DictionaryGenerator.main(new String[] {file.getPath(), "MITMAS"});
		MvxLanguage table = MvxLanguageManager.load(new File(m_output, "MITMAS.dic"));
		// Each value is a ';'-separated record that is compared as a whole, so a change to any
		// field or to the field order fails here.
		assertEquals(";decimal;3;3;0;;0", table.get("MMCONO"));
		assertEquals(";string;15;;;;1", table.get("MMITNO"));

		// With only the parameters file, main writes tables.dic instead.
		DictionaryGenerator.main(new String[] {file.getPath()});
		MvxLanguage tables = MvxLanguageManager.load(new File(m_output, "tables.dic"));
		// Exactly one entry: MITMAS is the only table in mvx/db/def of the source path, and its
		// value is empty.
		assertEquals(1, tables.asList().size());
		assertEquals("", tables.get("MITMAS"));
	}

	/**
	 * Joins the file paths with the platform path separator, with none before the first. For
	 * example, {a, b} gives "a:b" on Unix. An empty array gives "".
	 */
	private static String join(File[] files) {
		StringBuilder path = new StringBuilder();
		for (File file : files) {
			path.append(path.length() == 0 ? "" : File.pathSeparator).append(file.getPath());
		}
		return path.toString();
	}
}
