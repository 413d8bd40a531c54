/*
 * Runs one scenario end to end. A filtered entity search finds the single field help CUNOTE of
 * component CUS. That entity is got and locked under a new action log, edited, deployed, promoted
 * from HFix to VFix, and packed into a service pack zip together with its delivery PDF. Each later
 * step reads the action log again from ActionLogManager instead of reusing the earlier object, so
 * the checks see the fix folder the log is in after promotion. The fixture is built before the
 * test and torn down after it, so nothing carries over between runs.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.export.DeliveryInfo;
import com.galtarel.mak.core.export.ExportManager;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.model.Project;
import com.galtarel.mak.core.model.fieldhelp.FieldHelpEntityContainer;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.sp.ServicePack;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of a customer component's entity, the field help CUNOTE of CUS, on the UI site the M3 system of 14.2 makes
 * itself (MNEXMLSite12XX, which lists a customer component's field help in the environment): found as Get > Entity...
 * searches, got under an A/N, changed and deployed, promoted from HFix as Promote from HFix... does, and exported from
 * the VFix to a service pack with its delivery PDF as Export VFix to SP... does.
 */
public class CustomerComponentExportTest {

	/**
	 * Created new for each test in setUp and released in tearDown.
	 */
	private M3Fixture m_fixture;

	@Before
	public void setUp() throws Exception {
		m_fixture = M3Fixture.startWithProjects();
	}

	@After
	public void tearDown() throws Exception {
		// Runs after every test, failing ones included, so the fixture's files and projects are
		// always released.
		m_fixture.tearDown();
	}

	@Test
	public void customerFieldHelpIsGotDeployedPromotedAndExported() throws Exception {
		Project project = m_fixture.getProject();
		MovexSystem system = project.getMovexSystem();
		// The filter asks for name "CU" with the FieldHelp type set to "1". listEntities returns a
		// map keyed by type, and only its FieldHelp array is used.
		Map<String, String> filter = new HashMap<String, String>();
		filter.put("name", "CU");
		filter.put("FieldHelp", "1");
		FileObject[] found = system.listEntities(filter, new NullProgressMonitor()).get("FieldHelp");
		// Exactly one hit is expected, so the filter must match no other field help in the
		// fixture.
		assertEquals(1, found.length);
		assertEquals("CUNOTE", found[0].getName());
		assertEquals("CUS", found[0].getComponent());

		// The action log has to exist before the entity is got under A/N AN17.
		ActionLogManager.createNewActionLog(system, "AN17", "Customer field help");
		Entity entity = m_fixture.get(FieldHelpEntityContainer.ENTITY_TYPE_NAME, found[0], "AN17");
		// The entity is locked and given the action number before it is edited, so the deploy that
		// follows runs under AN17.
		entity.lock();
		entity.setActionNumber("AN17");
		File local = entity.getFileResource().getLocation().toFile();
		// Appends a marker after the closing mne tag so the deployed file can be told from the
		// original. The same string is compared after deploy and again inside the zip.
		String changed = Files.readString(local.toPath()).replace("</mne>", "</mne><!-- AN17 -->");
		Files.writeString(local.toPath(), changed);
		entity.deploy("CUNOTE help", false, true, new NullProgressMonitor(), HFixLog.CONSOLE);
		// A customer component's help is expected under the DEV environment tree in a CUS
		// subfolder, unlike the MVX help checked in FieldHelpTest.
		assertEquals(changed, Files.readString(new File(m_fixture.getRoot(), "env/DEV/help/GB/FieldHelp/xml/CUS/CUNOTE.xml").toPath()));

		// listEntries()[0] assumes the deploy added at least one entry to the log.
		ActionLog log = ActionLogManager.getActionLog(system, "AN17");
		assertEquals("HFix", log.getFixFolderName());
		assertEquals("CUS", log.listEntries()[0].getComponent());
		// Promotes from HFix. For this CUS log the next folder is VFix, while MVX logs go to TFix
		// (see ExportManagerTest).
		ExportManager.exportToVFix(system, new ActionLogEntities(system, new ActionLog[] { log }), new NullProgressMonitor(),
				HFixLog.CONSOLE);
		// Read again because the promotion moves the log to another fix folder.
		log = ActionLogManager.getActionLog(system, "AN17");
		assertEquals("VFix", log.getFixFolderName());

		File destination = Files.createTempDirectory("mak-sp").toFile();
		// Service pack number 00017 goes into a temp folder. The lambda answers yes to every
		// existing-file question, so any output is overwritten.
		ServicePack sp = system.createSP(new Path(destination.getPath()), "00017", false, file -> true);
		// The SP prefix SP1420C joined with the number 00017 forms the PDF name
		// Delivery_SP1420C00017.pdf checked below.
		sp.setDeliveryInfo(new DeliveryInfo("Customer AB", "MAKTEST", "2026-12-11", "SP1420C", "AN17"));
		sp.add(new ActionLogEntities(system, new ActionLog[] { log }), true, new NullProgressMonitor());
		// Closing writes the zip. listFiles()[0] takes it as the first file in the pack.
		sp.close(new NullProgressMonitor());
		try (ZipFile zip = new ZipFile(sp.listFiles()[0])) {
			List<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toList());
			// Entry order is part of the check: the help file, then the log under actions/, then
			// the delivery PDF.
			assertEquals("[help/GB/FieldHelp/xml/CUS/CUNOTE.xml, actions/" + log.toFile().getName() + ", Delivery_SP1420C00017.pdf]",
				names.toString());
			// The packed help file, decoded as UTF-8, must equal the edited content exactly.
			assertEquals(changed, new String(zip.getInputStream(zip.getEntry(names.get(0))).readAllBytes(), "UTF-8"));
		}
	}
}
