/*
 * Packs files into a service pack zip through Pack, a minimal AbstractServicePack subclass, then
 * checks the zip's name, its entries and the reported duplicates. Pack only exposes the protected
 * appendEntry and leaves every action log hook and internal zip step empty. As a result, what ends
 * up in the zip comes from the base class's own entry writing. Adding an entry path a second time
 * keeps the first file and reports that path as duplicated.
 */
package com.galtarel.mak.core.movex.sp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.galtarel.mak.core.actionlog.DBInterfaceActionLogEntity;
import com.galtarel.mak.core.actionlog.DSActionLogEntity;
import com.galtarel.mak.core.actionlog.FieldHelpActionLogEntity;
import com.galtarel.mak.core.actionlog.LanguageActionLogEntity;
import com.galtarel.mak.core.actionlog.OutActionLogEntity;
import com.galtarel.mak.core.actionlog.ProgramActionLogEntity;
import com.galtarel.mak.core.actionlog.ViewDefActionLogEntity;
import com.galtarel.mak.core.movex.M3File;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystem1310;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * An AbstractServicePack subclass writing files into its SP zip.
 */
public class AbstractServicePackTest {

	@Rule
	public TemporaryFolder m_tmp = new TemporaryFolder();

	@Test
	public void packsEntriesIntoItsZipKeepingTheFirstOfDuplicates() throws Exception {
		// The zip's name comes from the system and the suffix that Pack passes to the base
		// constructor, which gives SP1310C00012.zip here.
		Pack pack = new Pack(new MovexSystem1310(), new Path(m_tmp.newFolder("sp").getAbsolutePath()));
		pack.add("MVX/1310/SP1310C00012/mvx/app/pgm/A.java", file("A"));
		pack.add("MVX/1310/SP1310C00012/mvx/app/pgm/B.java", file("B"));
		// The same entry path, now with content "B", is not written again; it is recorded only as
		// a duplicate.
		pack.add("MVX/1310/SP1310C00012/mvx/app/pgm/A.java", file("B"));
		// The zip is read only after close.
		pack.close(new NullProgressMonitor());

		assertEquals("SP1310C00012.zip", pack.toFile().getName());
		assertArrayEquals(new String[] { "MVX/1310/SP1310C00012/mvx/app/pgm/A.java" }, pack.listDuplicatedEntries());
		try (ZipFile zip = new ZipFile(pack.toFile())) {
			// Two entries, A.java and B.java; the repeated add of A.java produced no third entry.
			assertEquals(2, zip.size());
			// A.java still holds "A", the first file added, not the "B" of the repeated add.
			assertArrayEquals("A".getBytes(StandardCharsets.UTF_8),
					zip.getInputStream(zip.getEntry("MVX/1310/SP1310C00012/mvx/app/pgm/A.java")).readAllBytes());
		}
	}

	/**
	 * Each call writes its content as UTF-8 to a new, uniquely named temporary file.
	 */
	private File file(String content) throws Exception {
		File file = m_tmp.newFile();
		Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * The internal duplicate list is always empty, so the one duplicate asserted comes from
	 * appendEntry.
	 */
	private static final class Pack extends AbstractServicePack {
		Pack(MovexSystem system, IPath location) {
			super(system, location, "00012");
		}

		void add(String entry, File file) throws MAKException {
			// Wraps the file in an M3File and stores it under the given entry path.
			appendEntry(new Path(entry), new M3File(new Path(file.getAbsolutePath())));
		}

		protected String[] listInternalDuplicatedEntries() {
			return new String[0];
		}

		protected void closeInternalZipFiles() {
		}

		protected void addEntity(ProgramActionLogEntity entity) {
		}

		protected void addEntity(OutActionLogEntity entity) {
		}

		protected void addEntity(DSActionLogEntity entity) {
		}

		protected void addEntity(DBInterfaceActionLogEntity entity) {
		}

		protected void addEntity(ViewDefActionLogEntity entity) {
		}

		protected void addEntity(FieldHelpActionLogEntity entity) {
		}

		protected void addEntity(LanguageActionLogEntity entity) {
		}
	}
}
