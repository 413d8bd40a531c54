package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.language.LanguageEntityContainer;
import com.galtarel.mak.core.model.language.reader.LanguageModifiedRecord;
import com.galtarel.mak.core.model.language.writer.LanguageModifiedDeltaWriter;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.util.language.MvxLanguageManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** N22: a changed message of a language file (MVXMSGGB: prefix MVX, type MSG, language GB) written as the delta, merged into the master XML, the clash logged. */
public class LanguageTest {


	private M3Fixture m_fixture;

	@Before
	public void setUp() throws Exception {
		m_fixture = M3Fixture.startWithProjects();
		// The master UI site is needed for the language deploy path used below.
		m_fixture.addUISite();
		// listing the language files asks the server (as UIProject does with its dialog); the stand-in asks for no credentials
		m_fixture.getProject().setMAKCredentialsProvider(M3Fixture.NO_CREDENTIALS);
	}

	@After
	public void tearDown() throws Exception {
		m_fixture.tearDown();
	}

	@Test
	public void mergesTheDeltaIntoTheMasterAndLogsTheClash() throws Exception {
		Project project = m_fixture.getProject();
		MovexSystem system = project.getMovexSystem();
		ActionLogManager.createNewActionLog(system, "AN22", "Language");
		FileObject remote = system.listLanguagesFiles("MVXMSGGB", new NullProgressMonitor())[0];
		Entity entity = m_fixture.get(LanguageEntityContainer.ENTITY_TYPE_NAME, remote, "AN22");
		entity.setActionNumber("AN22");

		// the record as the editor has it from the master XML, its message changed
		LanguageModifiedRecord record = new LanguageModifiedRecord("MM00001", "Item &1 is not known");
		// Type "CHAR" is written without a star, yet the master ends up with
		// "<COFTT1>*CHAR</COFTT1>".
		record.setLanguageCode("GB");
		record.setLevel("0");
		record.setType1("CHAR");
		record.setLength1("15");
		// Records are keyed by ID, so putting an ID again replaces its record.
		Map<String, LanguageModifiedRecord> deltas = new TreeMap<String, LanguageModifiedRecord>();
		deltas.put(record.getID(), record);
		IFolder lng = project.getComponent("MVX").getComponentProject().getFolder("src").getFolder("lng");
		// The lng folder of the component project is created if it does not exist yet.
		if (!lng.exists()) {
			lng.create(true, true, null);
		}
		new LanguageModifiedDeltaWriter(lng.getFile("MVXMSGGB.xml").getLocation().toFile(), deltas).doSave();
		// the language file deployed before to the master site's deploy path: the merge there clashes with it
		File deployed = system.getMovexUISites().getMasterSite().getLanguageDeployPath(system).append("MVXMSGGB.lng").toFile();
		deployed.getParentFile().mkdirs();
		// Files.copy fails if the target exists; each test has a fresh copy, so it does not.
		Files.copy(new File(m_fixture.getRoot(), "languages/MVXMSGGB.lng").toPath(), deployed.toPath());
		entity.deploy("MM00001 changed", false, true, new NullProgressMonitor(), HFixLog.CONSOLE);

		File languages = system.getMAKLanguagesPath().toFile();
		String master = Files.readString(new File(languages, "MVXMSGGB.xml").toPath());
		// the changed record keeps its field type and length, the others are kept
		assertTrue(master, master.replaceAll("\\s", "").contains("<COMSID>MM00001</COMSID><COLANC>GB</COLANC><COLEVL>0</COLEVL>"
			+ "<COFTT1>*CHAR</COFTT1><COFTL1>15</COFTL1><COMSG>Item&amp;1isnotknown</COMSG>") && master.contains("Quantity &amp;1"));
		String log = Files.readString(new File(languages, "MVXMSGGB_merge_log.txt").toPath());
		// The merge log names both the message that was replaced and the message that replaced it.
		assertTrue(log, log.contains("\"MM00001\", the message \"Item &1 does not exist\" was replaced by message \"Item &1 is not known\"."));
		// The deployed .lng now holds the new message.
		assertEquals("Item &1 is not known", MvxLanguageManager.load(deployed).get("MM00001"));

		// a new message, its level left empty, deployed under the same A/N: merged into the A/N's zip of the first deploy
		LanguageModifiedRecord added = new LanguageModifiedRecord("MM00002", "Item &1 is blocked");
		added.setLanguageCode("GB");
		added.setType1("CHAR");
		added.setLength1("15");
		// MM00001 is still in the map, so the second save writes both records.
		deltas.put(added.getID(), added);
		new LanguageModifiedDeltaWriter(lng.getFile("MVXMSGGB.xml").getLocation().toFile(), deltas).doSave();
		entity.deploy("MM00002 added", false, true, new NullProgressMonitor(), HFixLog.CONSOLE);
		// The zip is named from the fix, the language file and the A/N.
		File zip = system.getLanguageZipDeployPath("MVX", "HFix_MVXMSGGB_AN22.zip").getPath().toFile();
		try (ZipFile zipFile = new ZipFile(zip)) {
			String data = new String(zipFile.getInputStream(zipFile.getEntry("data/MVXMSGGB.xml")).readAllBytes(), "UTF-8");
			// Both records must be in the one zip, so the second deploy added to the first zip and
			// did not replace it.
			assertTrue(data, data.contains("<COMSID>MM00001</COMSID>") && data.contains("<COMSID>MM00002</COMSID>"));
		}
	}
}
