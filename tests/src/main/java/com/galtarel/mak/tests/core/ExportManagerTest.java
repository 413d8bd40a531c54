/*
 * Checks promotion of action logs through ExportManager.exportToVFix on one fixture shared by both
 * tests through a class rule. The success case builds an MVX log of the two MMS001 HFix files and
 * promotes it. It then checks that the files, the log and its entry paths all moved to TFix and
 * that a copy of the log reached the MEM folder. The failure case gives the log a file no scanner
 * matches and expects a MAKException, with the log left in HFix. The log ids differ per test
 * because the shared fixture is not reset between them.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntities;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.export.ExportManager;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.util.MAKException;

import java.io.File;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Path;
import org.junit.ClassRule;
import org.junit.Test;

public class ExportManagerTest {

	@ClassRule
	public static final M3Fixture.Resource FIXTURE = M3Fixture.resource(true);

	/** N18: promoting an MVX action log from HFix moves its files and the log to the next fix (TFix for MVX). */
	@Test
	public void promotesFilesAndActionLog() throws Exception {
		MovexSystem system = FIXTURE.get().getSystem();
		Component mvx = FIXTURE.get().getProject().getComponent("MVX");
		ActionLog log = HFixLog.create(system, mvx, "MAKT18", HFixLog.MMS001);
		assertEquals("HFix", log.getFixFolderName());
		// Kept from before the export, because the old log file must be gone afterwards while the
		// promoted log is looked up again by id.
		File hfixLog = log.toFile();

		ExportManager.exportToVFix(system, new ActionLogEntities(system, new ActionLog[] { log }),
				new NullProgressMonitor(), HFixLog.CONSOLE);

		IPath env = new Path(FIXTURE.get().getRoot().getPath()).append("env/DEV");
		// Each HFix path must have moved: it is absent where it was and present at the same path
		// with HFix replaced by TFix, e.g. Fix/MVX/TFix/src/mvx/app/pgm/MMS001.java.
		for (String path : HFixLog.MMS001) {
			assertFalse(path, env.append(path).toFile().exists());
			assertTrue(path, env.append(path.replace("HFix", "TFix")).toFile().exists());
		}
		ActionLog promoted = ActionLogManager.getActionLog(system, "MAKT18");
		assertEquals("TFix", promoted.getFixFolderName());
		assertFalse(hfixLog.exists());
		// Entry target paths are rewritten to point into the new fix folder.
		assertTrue(promoted.listEntries()[0].getTargetPath(), promoted.listEntries()[0].getTargetPath().startsWith("Fix/MVX/TFix/"));
		// LCM/MEM got the promoted log
		assertTrue(new File(system.getMEMFolder().toFile(), promoted.toFile().getName()).exists());
	}

	/** An entry no scanner knows (a file outside the program, DS, OUT... packages) stops the promotion. */
	@Test
	public void refusesUnmatchedEntries() throws Exception {
		MovexSystem system = FIXTURE.get().getSystem();
		Component mvx = FIXTURE.get().getProject().getComponent("MVX");
		// A single readme.txt entry, outside any package a scanner resolves.
		ActionLog log = HFixLog.create(system, mvx, "MAKT18B", "Fix/MVX/HFix/src/readme.txt");
		try {
			ExportManager.exportToVFix(system, new ActionLogEntities(system, new ActionLog[] { log }),
					new NullProgressMonitor(), HFixLog.CONSOLE);
			fail("promoted an unmatched entry");
		} catch (MAKException e) {
			String messages = "";
			// The reason may sit in a wrapped cause, so the messages of the whole cause chain are
			// joined before searching.
			for (Throwable t = e; t != null; t = t.getCause()) {
				messages += t.getMessage() + "\n";
			}
			assertTrue(messages, messages.contains("could not be resolved"));
		}
		// A failed promotion leaves the log in its original fix folder.
		assertEquals("HFix", ActionLogManager.getActionLog(system, "MAKT18B").getFixFolderName());
	}
}
