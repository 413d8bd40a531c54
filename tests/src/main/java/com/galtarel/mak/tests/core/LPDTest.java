/*
 * Exercises development mode on a fixture whose lpd.properties is rewritten in setUp. The rewrite
 * points the H2 database URL into the fixture root instead of the user's home, giving each test
 * its own database. One test runs the browser loader tool in a separate JVM and checks that the
 * entity browser reads back what the tool loaded. Another stores and reads field help status. A
 * third builds an MCE package in a temp folder and checks its info XML. The development property
 * is cleared in tearDown before the fixture goes, so it does not carry into later tests.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.model.EntityProperties;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntity;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatus;
import com.galtarel.mak.core.model.fieldhelp.status.FieldHelpStatusProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.tempfix.TempFix;
import com.galtarel.mak.core.views.browser.objects.BrowserViewModel;
import com.galtarel.mak.core.views.browser.objects.BrowserViewResultRecord;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the development (LPD) mode on the stand-in tree's tools/mak/DEV/lpd.properties: its database (H2 in
 * SQL Server mode; the copy's URL has the user's home "~" replaced by the copy, so that each test has its own) and
 * the UTC time stamp of the MCE package (NTPUtil's ntp_servers.txt: localhost, where chronyd answers, see README).
 */
public class LPDTest {

	private M3Fixture m_fixture;

	@Before
	public void setUp() throws Exception {
		m_fixture = M3Fixture.startWithProjects();
		// Every "jdbc:h2:~" in the file is replaced, so a URL of the form jdbc:h2:~/x becomes
		// jdbc:h2:<root>/x.
		Path settings = new File(m_fixture.getRoot(), "tools/mak/DEV/lpd.properties").toPath();
		Files.writeString(settings, Files.readString(settings).replace("jdbc:h2:~", "jdbc:h2:" + m_fixture.getRoot()));
	}

	@After
	public void tearDown() throws Exception {
		// Only one test sets this property, and a system property stays set for the rest of the
		// JVM unless cleared.
		System.clearProperty(LPD.DEVELOPMENT_PROPERTY);
		m_fixture.tearDown();
	}

	/** The entity browser lists what its loader BrowserViewTool (run as the README runs it, firstrun) put in. */
	@Test
	public void browserListsTheEntitiesTheToolLoaded() throws Exception {
		File root = m_fixture.getRoot();
		File work = new File(root, "browser-tool"); // its log4j.properties and logs, deleted with the copy
		work.mkdir();
		File properties = new File(work, "browser.properties");
		// The tool reads the root and mne paths under the fixture root, environment DEV, and host
		// and both ports pointing at the fixture's server on 127.0.0.1.
		Files.writeString(properties.toPath(), "mak.rootpath=" + root + "\nmak.mnepath=" + root + "/mne-server\nmak.environment=DEV\n"
			+ "mak.hostname=127.0.0.1\nmak.serverport=" + m_fixture.getServer().getPort() + "\nmak.viewdefport="
			+ m_fixture.getServer().getPort() + "\n");
		// The class path comes from the installed bundle locations: the core bundle, every jar in
		// its lib folder, and the equinox common bundle.
		String core = FileLocator.getBundleFileLocation(Platform.getBundle("com.galtarel.mak.core")).get().getPath();
		String common = FileLocator.getBundleFileLocation(Platform.getBundle("org.eclipse.equinox.common")).get().getPath();
		// Starts a child JVM from the same java.home with firstrun=true. Its error stream is
		// merged into its output so that one read drains both.
		Process tool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
			core + File.pathSeparator + core + "/lib/*" + File.pathSeparator + common,
			"com.galtarel.mak.core.views.browser.tool.BrowserViewTool", "properties=" + properties, "firstrun=true")
			.directory(work).redirectErrorStream(true).start();
		// Reading all output before waitFor keeps the child from blocking on a full pipe.
		String output = new String(tool.getInputStream().readAllBytes());
		// Exit code 0 is required. On failure the tool's output becomes the assertion message.
		assertEquals(output, 0, tool.waitFor());

		BrowserViewModel model = new BrowserViewModel();
		// The model lists what it finds in the database the tool has just filled.
		model.generateEntityList(m_fixture.getProject(), new NullProgressMonitor());
		List<String> listed = model.getInput().stream()
			.map(r -> r.getDisplayName() + " " + r.getDisplayEntityType() + " " + r.getDisplayComponent() + " " + r.getDisplayLocation())
			.collect(Collectors.toList());
		// Each string is name, type, component and location. containsAll lets the model hold more
		// records than these.
		assertTrue(listed.toString(), listed.containsAll(List.of("MMS001 Program MVX HFix", "MMS001 Program MVX base",
			"CUS001 Program CUS base", "MMS001OUT Out Interface MVX VFix", "MITMAS Database Interface MVX base",
			"MMITDS Field Help MVX base", "MMS001A0 View Definition MVX base")));
		// get() fails the test if CUS001 was not listed.
		BrowserViewResultRecord program = model.getInput().stream().filter(r -> r.getDisplayName().equals("CUS001")).findFirst().get();
		assertEquals("Customer item notes", program.getDisplayDescription());
	}

	/** The field help Meta Data editor's status: none at first, then stored (DBFieldHelpStatusHandler) and read back. */
	@Test
	public void storesAndReadsTheFieldHelpStatus() throws Exception {
		// The UI site is needed to list field help.
		m_fixture.addUISite();
		Project project = m_fixture.getProject();
		MovexSystem system = project.getMovexSystem();
		FileObject remote = system.listFieldHelpFiles("MMITNO", new NullProgressMonitor())[0];
		project.get(FieldHelpEntityContainer.ENTITY_TYPE_NAME, remote, new EntityProperties(), new NullProgressMonitor());
		FieldHelpEntity entity = (FieldHelpEntity) project.open(FieldHelpEntityContainer.ENTITY_TYPE_NAME, remote, new NullProgressMonitor());
		// A newly got entity has no stored status.
		assertNull(entity.getStatusProperties());

		entity.updateStatus(FieldHelpStatus.Verified);
		// Stores the maintenance program, a number and a description. Only the program and the
		// description are read back below.
		entity.updateStatusInfo("MMS", 140, "Item number of MMS001");

		FieldHelpStatusProperties status = entity.getStatusProperties();
		assertEquals(FieldHelpStatus.Verified, status.getStatus());
		assertEquals("MMS", status.getMaintPgm());
		assertEquals("Item number of MMS001", status.getDescription());
	}

	/** Create MCE Package (CreateMCEWizard's steps) in LPD mode: the package holds the info XML with its UTC time stamp. */
	@Test
	public void writesTheMCEPackageWithItsUTCTimestamp() throws Exception {
		// Switches on development mode for this test only. tearDown clears it.
		System.setProperty(LPD.DEVELOPMENT_PROPERTY, "true");
		MovexSystem system = m_fixture.getSystem();
		ActionLog log = HFixLog.create(system, m_fixture.getProject().getComponent("MVX"), "MAKMCE", HFixLog.MMS001);
		File destination = Files.createTempDirectory("mak-mce").toFile();
		// Answers yes to every existing-file question, so files are overwritten.
		FileExistHandler overwrite = file -> true;

		// Creates the temp fix in the temp folder for TFix and the log's id. The log added to it
		// is looked up again by id.
		TempFix tempfix = system.createTempFix(new org.eclipse.core.runtime.Path(destination.getPath()), "TFix", log.getId(), true);
		tempfix.add(new ActionLogEntities(system, new ActionLog[] { ActionLogManager.getActionLog(system, "MAKMCE") }), overwrite,
			new NullProgressMonitor());
		tempfix.close(HFixLog.CONSOLE, overwrite);

		// Only .zip files count. If there is not exactly one, the message lists everything in the
		// folder.
		File[] zips = destination.listFiles((dir, name) -> name.endsWith(".zip"));
		assertEquals(List.of(destination.list()).toString(), 1, zips.length);
		try (ZipFile zip = new ZipFile(zips[0])) {
			// The first .xml entry is taken as the info XML.
			ZipEntry info = zip.stream().filter(e -> e.getName().endsWith(".xml")).findFirst().get();
			String xml = new String(zip.getInputStream(info).readAllBytes());
			// (?s) lets .* span lines. The timestamp element must carry a non-empty server
			// attribute and begin with four digits, then two-digit month, day, hour, minute and
			// second.
			assertTrue(xml, xml.matches("(?s).*<timestamp server=\"[^\"]+\">\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d.*"));
			// The log id must appear in the info XML.
			assertTrue(xml, xml.contains("MAKMCE"));
		}
	}
}
