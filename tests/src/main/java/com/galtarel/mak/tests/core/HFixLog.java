package com.galtarel.mak.tests.core;

import com.galtarel.mak.core.actionlog.ActionLog;
import com.galtarel.mak.core.actionlog.ActionLogEntries;
import com.galtarel.mak.core.actionlog.ActionLogManager;
import com.galtarel.mak.core.model.Component;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.util.ConsoleWriter;

import org.eclipse.core.runtime.Path;

/**
 * An action log of the export tests: created as the A/N dialog does, then given the deployed files of MMS001 in
 * the MVX HFix of the M3 tree copy as AbstractEntity.deploy adds them (the Program deploy itself is licence-guarded).
 */
final class HFixLog {

	/**
	 * These paths are relative to the environment root. ExportManagerTest appends them to env/DEV
	 * and swaps HFix for TFix to find the promoted files.
	 */
	static final String[] MMS001 = { "Fix/MVX/HFix/src/mvx/app/pgm/MMS001.java", "Fix/MVX/HFix/bindbg/mvx/app/pgm/MMS001.class" };

	/**
	 * Every message is discarded; the tests check results on disk.
	 */
	static final ConsoleWriter CONSOLE = new ConsoleWriter() {
		public void info(String string) {}

		public void warning(String string) {}

		public void error(String string) {}
	};

	private HFixLog() {}

	/**
	 * Each path is added as a deployed file of the component. Returns the saved log read back by
	 * its id, not the object created here.
	 */
	static ActionLog create(MovexSystem system, Component component, String id, String... paths) throws Exception {
		ActionLog log = ActionLogManager.createNewActionLog(system, id, "Test of " + id);
		ActionLogEntries entries = ActionLogEntries.create(true);
		for (String path : paths) {
			entries.addFile(component, new Path(path), "Deployed for " + id);
		}
		log.addEntries(entries);
		log.save();
		return ActionLogManager.getActionLog(system, id);
	}
}
