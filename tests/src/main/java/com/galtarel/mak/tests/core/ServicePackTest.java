/*
 * Takes an action log through what an SP export needs: MMS001 is deployed to HFix under MAKT20 and
 * exported to VFix, the log is re-read, then an SP is opened in a temporary folder, given delivery
 * info, fed the log and closed before its zip is inspected. The zip and PDF names join the
 * delivery info's SP id with the number given to createSP: SP1420C and 00012 give SP1420C00012.zip
 * and Delivery_SP1420C00012.pdf.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.export.DeliveryInfo;
import com.galtarel.mak.core.export.ExportManager;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.sp.ServicePack;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class ServicePackTest {

	/**
	 * N20: the SP of a promoted action log (as the SP dialog makes it, with its delivery info): one zip holding the
	 * files, the action log under actions/ and the delivery PDF.
	 */
	@Test
	public void exportsServicePackZip() throws Exception {
		M3Fixture fixture = M3Fixture.startWithProjects();
		try {
			MovexSystem system = fixture.getSystem();
			ActionLog log = HFixLog.create(system, fixture.getProject().getComponent("MVX"), "MAKT20", HFixLog.MMS001);
			ExportManager.exportToVFix(system, new ActionLogEntities(system, new ActionLog[] { log }),
					new NullProgressMonitor(), HFixLog.CONSOLE);
			// Re-read after the export so the SP gets the log as stored after promotion.
			log = ActionLogManager.getActionLog(system, "MAKT20");
			File destination = Files.createTempDirectory("mak-sp").toFile();

			// The last argument is a file filter that accepts every file.
			ServicePack sp = system.createSP(new Path(destination.getPath()), "00012", false, file -> true);
			sp.setDeliveryInfo(new DeliveryInfo("Customer AB", "MAKTEST", "2026-12-11", "SP1420C", "N20"));
			sp.add(new ActionLogEntities(system, new ActionLog[] { log }), true, new NullProgressMonitor());
			sp.close(new NullProgressMonitor());

			assertEquals(1, sp.listFiles().length);
			assertEquals(new File(destination, "SP1420C00012.zip"), sp.listFiles()[0]);
			try (ZipFile zip = new ZipFile(sp.listFiles()[0])) {
				List<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toList());
				assertTrue(names.toString(), names.contains("actions/" + log.toFile().getName()));
				assertTrue(names.toString(), names.contains("Delivery_SP1420C00012.pdf"));
				assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("mvx/app/pgm/MMS001.java")));
				assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("mvx/app/pgm/MMS001.class")));
				// Exactly four entries: the action log, the delivery PDF, MMS001.java and
				// MMS001.class, with nothing else packed.
				assertEquals(names.toString(), 4, names.size());
			}
		} finally {
			fixture.tearDown();
		}
	}
}
