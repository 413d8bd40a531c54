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
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ExportManagerTest {

	private static M3Fixture s_fixture;
	private static MovexSystem s_system;
	private static Component s_mvx;

	@BeforeClass
	public static void setUp() throws Exception {
		s_fixture = M3Fixture.startWithProjects();
		s_system = s_fixture.getSystem();
		s_mvx = s_fixture.getProject().getComponent("MVX");
	}

	@AfterClass
	public static void tearDown() throws Exception {
		s_fixture.tearDown();
	}

	/** N18: promoting an MVX action log from HFix moves its files and the log to the next fix (TFix for MVX). */
	@Test
	public void promotesFilesAndActionLog() throws Exception {
		ActionLog log = HFixLog.create(s_system, s_mvx, "MAKT18", HFixLog.MMS001);
		assertEquals("HFix", log.getFixFolderName());
		File hfixLog = log.toFile();

		ExportManager.exportToVFix(s_system, new ActionLogEntities(s_system, new ActionLog[] { log }),
				new NullProgressMonitor(), HFixLog.CONSOLE);

		IPath env = new Path(s_fixture.getRoot().getPath()).append("env/DEV");
		for (String path : HFixLog.MMS001) {
			assertFalse(path, env.append(path).toFile().exists());
			assertTrue(path, env.append(path.replace("HFix", "TFix")).toFile().exists());
		}
		ActionLog promoted = ActionLogManager.getActionLog(s_system, "MAKT18");
		assertEquals("TFix", promoted.getFixFolderName());
		assertFalse(hfixLog.exists());
		assertTrue(promoted.listEntries()[0].getTargetPath(), promoted.listEntries()[0].getTargetPath().startsWith("Fix/MVX/TFix/"));
		// LCM/MEM got the promoted log
		assertTrue(new File(s_system.getMEMFolder().toFile(), promoted.toFile().getName()).exists());
	}

	/** An entry no scanner knows (a file outside the program, DS, OUT... packages) stops the promotion. */
	@Test
	public void refusesUnmatchedEntries() throws Exception {
		ActionLog log = HFixLog.create(s_system, s_mvx, "MAKT18B", "Fix/MVX/HFix/src/readme.txt");
		try {
			ExportManager.exportToVFix(s_system, new ActionLogEntities(s_system, new ActionLog[] { log }),
					new NullProgressMonitor(), HFixLog.CONSOLE);
			fail("promoted an unmatched entry");
		} catch (MAKException e) {
			String messages = "";
			for (Throwable t = e; t != null; t = t.getCause()) {
				messages += t.getMessage() + "\n";
			}
			assertTrue(messages, messages.contains("could not be resolved"));
		}
		assertEquals("HFix", ActionLogManager.getActionLog(s_system, "MAKT18B").getFixFolderName());
	}
}
