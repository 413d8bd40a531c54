package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.galtarel.mak.core.LPD;
import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.export.FileExistHandler;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.model.Entity;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.objects.FileObject;
import com.galtarel.mak.core.movex.tempfix.TempFix;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * Temp fixes of an M3 14.2 system (TempFix15XX). Outside LPD development mode no mak.xml is written: MAKInfoXML,
 * which asks NTPUtil for a time (its list starts with the internet pool &lt;country&gt;.pool.ntp.org), is not entered.
 */
public class TempFixTest {

	/**
	 * Answers true for every file that already exists, so leftovers in the destination never stop
	 * an export.
	 */
	private static final FileExistHandler OVERWRITE = file -> true;

	@ClassRule
	public static final M3Fixture.Resource FIXTURE = M3Fixture.resource(true);

	/**
	 * N19: the temp fix of an HFix action log: one zip per fix and component, the files at their Java paths; a view
	 * definition deployed under the A/N is taken from where the deploy wrote it.
	 */
	@Test
	public void exportsTempFixZip() throws Exception {
		MovexSystem system = FIXTURE.get().getSystem();
		Component mvx = FIXTURE.get().getProject().getComponent("MVX");
		// The expected zip entries below hold only with LPD off, as the class comment says: then
		// no mak.xml is added.
		assertFalse(LPD.isEnabled());
		HFixLog.create(system, mvx, "MAKT19", HFixLog.MMS001);
		FIXTURE.get().getProject().setMAKCredentialsProvider(M3Fixture.NO_CREDENTIALS);
		FileObject remote = FIXTURE.get().getProject().listRemoteSources("ViewDefinition", "MMS001E0", new NullProgressMonitor())[0];
		Entity viewDefinition = FIXTURE.get().get("ViewDefinition", remote, "MAKT19");
		viewDefinition.lock();
		viewDefinition.setActionNumber("MAKT19");
		// The build and the wait before the deploy let the workspace generate MMS001E0DSP, whose
		// source and class the zip must hold.
		ResourcesPlugin.getWorkspace().build(IncrementalProjectBuilder.INCREMENTAL_BUILD, null);
		M3Fixture.waitForJobs();
		viewDefinition.deploy("MMS001E0 deployed", false, false, new NullProgressMonitor(), HFixLog.CONSOLE);
		ActionLog log = ActionLogManager.getActionLog(system, "MAKT19");
		File destination = Files.createTempDirectory("mak-tempfix").toFile();

		TempFix tempfix = system.createTempFix(new Path(destination.getPath()), "HFix", "MAKT19", false);
		tempfix.add(new ActionLogEntities(system, new ActionLog[] { log }), OVERWRITE, new NullProgressMonitor());
		tempfix.close(HFixLog.CONSOLE, OVERWRITE);

		// One zip per fix and component, named type_A/N_component: here HFix_MAKT19_MVX.zip.
		assertArrayEquals(new String[] { "HFix_MAKT19_MVX.zip" }, destination.list());
		try (ZipFile zip = new ZipFile(new File(destination, "HFix_MAKT19_MVX.zip"))) {
			// Sorted, so the check does not depend on the order of the zip's entries.
			List<String> names = zip.stream().map(e -> e.getName()).sorted().collect(Collectors.toList());
			assertEquals(List.of("bindbg/mvx/app/pgm/MMS001.class", "bindbg/mvx/dsp/obj/MMS001E0DSP.class", "src/mvx/app/pgm/MMS001.java",
				"src/mvx/dsp/obj/MMS001E0DSP.java", "viewdefs/MM/MMS001E0.xml"), names);
			// The zipped view definition must match, byte for byte, the file the deploy wrote.
			assertArrayEquals(Files.readAllBytes(viewDefinition.getFileResource().getLocation().toFile().toPath()),
				zip.getInputStream(zip.getEntry("viewdefs/MM/MMS001E0.xml")).readAllBytes());
		}
	}

	/** A file of the action log missing from HFix fails the temp fix, and no zip is left behind. */
	@Test
	public void failsOnMissingFileAndLeavesNoZip() throws Exception {
		MovexSystem system = FIXTURE.get().getSystem();
		Component mvx = FIXTURE.get().getProject().getComponent("MVX");
		// MMS999 is listed in the action log but is not in HFix.
		ActionLog log = HFixLog.create(system, mvx, "MAKT19B", "Fix/MVX/HFix/src/mvx/app/pgm/MMS999.java");
		File destination = Files.createTempDirectory("mak-tempfix").toFile();
		TempFix tempfix = system.createTempFix(new Path(destination.getPath()), "HFix", "MAKT19B", false);
		try {
			tempfix.add(new ActionLogEntities(system, new ActionLog[] { log }), OVERWRITE, new NullProgressMonitor());
			fail("exported a missing file");
		} catch (MAKException e) {
			// The destination is still empty after the failure, so no partial zip is left.
			assertEquals(Collections.emptyList(), List.of(destination.list()));
		}
	}
}
