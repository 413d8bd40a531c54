/*
 * Builds three source roots in a temporary folder and checks the rows CrossReferenceManager
 * selects for a name. Each row gives the program, its component and R (read), U (update) or C
 * (call). The tests also cover the index file written to disk, the effect of the factory options,
 * and a rescan after memory is cleared and sources change.
 */
package com.galtarel.mak.legacy.xref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CrossReferenceManagerTest {

	@Rule
	public TemporaryFolder m_temp = new TemporaryFolder();

	/**
	 * A shared singleton, so options set in one test would carry into the next; tearDown restores
	 * them.
	 */
	private final CrossReferenceManagerFactory m_factory = CrossReferenceManagerFactory.getInstance();

	private IPath m_root;

	private CrossReferenceManager m_manager;

	@Before
	public void setUp() throws IOException {
		m_root = new Path(m_temp.getRoot().getAbsolutePath());
		// the fix version of MMS001 updates the item table, the base version only reads it
		write("env/DEV/Fix/MVX/HFix/src/mvx/app/pgm/MMS001.java", "package mvx.app.pgm;\nimport mvx.db.dta.MITMAS;\n"
				+ "public class MMS001 {\n  private final MITMAS m_item = new MITMAS(); // MITMAS.read() in a comment\n"
				+ "  void save() { if (m_item.read(1, \"A\")) m_item.UPDAT(); }\n}\n");
		write("MVX/1420/base/src/mvx/app/pgm/MMS001.java", "package mvx.app.pgm;\nimport mvx.db.dta.MITMAS;\n"
				+ "public class MMS001 {\n  private final MITMAS m_item = new MITMAS();\n"
				+ "  String show() { return m_item.read(1, \"A\") ? m_item.ITDS.toString() : \"MITMAS\"; }\n}\n");
		// MITMAS is named here only as a fully qualified field type with no import, yet the
		// expected row is base R; ITNO is only a field and selects nothing.
		write("MVX/1420/base/src/mvx/app/pgm/MMS200MI.java", "package mvx.app.pgm;\n"
				+ "public class MMS200MI {\n  private mvx.db.dta.MITMAS m_item;\n  int ITNO;\n}\n");
		// Calls MMS001, giving the single C row for that name.
		write("CUS/1420/base/src/mvx/app/pgm/customer/CUS001.java", "package mvx.app.pgm.customer;\n"
				+ "import mvx.app.pgm.MMS001;\npublic class CUS001 {\n  String note() { return new MMS001().show(); }\n}\n");
		// The fix root comes first, and the expected rows list its MMS001 before the base one; the
		// second array limits the scan to these packages.
		m_manager = new CrossReferenceManager(m_factory, new IPath[] { m_root.append("env/DEV/Fix/MVX/HFix/src"),
				m_root.append("MVX/1420/base/src"), m_root.append("CUS/1420/base/src") }, new IPath[] {
				new Path("mvx/app/pgm"), new Path("mvx/app/pgm/customer") }, m_root, m_root.append("indexfiles"));
	}

	@After
	public void tearDown() {
		// Matches the options of the first assertions in listsWhoReadsUpdatesAndCalls.
		m_factory.setOptions(true, true, false);
	}

	@Test
	public void listsWhoReadsUpdatesAndCalls() {
		m_factory.setOptions(true, true, false);
		// The lowercase name finds the same rows as "MITMAS" in the other test.
		assertEquals("[MMS001 (HFix R U), MMS001 (base R), MMS200MI (base R)]", m_manager.select("mitmas").toString());
		// The index file is named from the root path below m_root with slashes turned into
		// underscores: "MVX/1420/base/src" becomes "MVX_1420_base_src".
		assertTrue(new File(m_root.toFile(), "indexfiles/MVX_1420_base_src" + CrossReferenceManager.INDEX_SUFFIX).isFile());
		assertEquals("[CUS001 (base C)]", m_manager.select("MMS001").toString());
		assertEquals("[]", m_manager.select("ITNO").toString());

		// one row per program: the version the configuration runs; only the programs that update
		m_factory.setOptions(false, true, true);
		assertEquals("[MMS001 (HFix R U)]", m_manager.select("MITMAS").toString());
	}

	@Test
	public void scansAChangedProgramAgain() throws IOException {
		assertEquals("[MMS001 (HFix R U), MMS001 (base R), MMS200MI (base R)]", m_manager.select("MITMAS").toString());
		File mi = write("MVX/1420/base/src/mvx/app/pgm/MMS200MI.java", "package mvx.app.pgm;\nimport mvx.db.dta.*;\n"
				+ "public class MMS200MI {\n  void add(MITMAS item) { item.insert(); }\n}\n");
		// Dating the file 5000 ms back puts it before the index was written; the expected base U
		// row shows the change must still be picked up.
		mi.setLastModified(mi.lastModified() - 5000);
		// The base MMS001 disappears, so its row must drop out.
		new File(m_root.toFile(), "MVX/1420/base/src/mvx/app/pgm/MMS001.java").delete();

		// out of memory, the indexes are read from their files again and only what changed is scanned
		m_manager.clear();
		List<Target> targets = m_manager.select("MITMAS");
		assertEquals("[MMS001 (HFix R U), MMS200MI (base U)]", targets.toString());
		// The row's path is the component folder "MVX/1420/base", one level above its src root.
		assertEquals(m_root.append("MVX/1420/base").toFile(), targets.get(1).getPath());
	}

	private File write(String path, String content) throws IOException {
		File file = new File(m_temp.getRoot(), path);
		// Creates any missing parent folders of the path.
		FileUtils.writeStringToFile(file, content, "UTF-8");
		return file;
	}
}
