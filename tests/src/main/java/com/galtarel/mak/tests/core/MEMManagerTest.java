/*
 * Builds an action log for MMS001, adds a second entry for a file already in it, saves and
 * re-reads the log, hands it to MEMManager and compares the copy in the lcm folder with the
 * original by counting file elements.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.mem.MEMManager;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Path;
import org.junit.Test;

public class MEMManagerTest {

	/**
	 * N29: an action log handed to LCM/MEM: a copy in &lt;makhome&gt;/DEV/lcm with the given status, listing each
	 * file once though it was deployed twice, and refresh.mak to make LCM/MEM reload.
	 */
	@Test
	public void copiesFilteredLogAndNotifies() throws Exception {
		M3Fixture fixture = M3Fixture.startWithProjects();
		try {
			MovexSystem system = fixture.getSystem();
			Component mvx = fixture.getProject().getComponent("MVX");
			ActionLog log = HFixLog.create(system, mvx, "MAKT29", HFixLog.MMS001);
			ActionLogEntries again = ActionLogEntries.create(false);
			again.addFile(mvx, new Path(HFixLog.MMS001[0]), "Deployed again");
			log.addEntries(again);
			log.save();
			// Re-read from disk so the copy works from the saved log, including the added entry.
			log = ActionLogManager.getActionLog(system, "MAKT29");

			MEMManager.copyToMEM(system, log, "enabled");
			MEMManager.createUpdateNotification(system);

			File lcm = new File(fixture.getRoot(), "tools/mak/DEV/lcm");
			assertEquals(lcm, system.getMEMFolder().toFile());
			assertTrue(new File(lcm, "refresh.mak").isFile());
			String original = Files.readString(log.toFile().toPath());
			String copy = Files.readString(new File(lcm, log.toFile().getName()).toPath());
			assertEquals(original, 3, original.split("<file>", -1).length - 1);
			assertEquals(copy, 2, copy.split("<file>", -1).length - 1);
			assertTrue(copy, copy.contains("<status>enabled</status>"));
		} finally {
			fixture.tearDown();
		}
	}
}
