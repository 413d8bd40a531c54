package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.MAKCorePlugin;
import com.galtarel.mak.core.preferences.MAKPreferences;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.core.runtime.Platform;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class MAKCorePluginTest {

	/** The platform starts the core plug-in on first use; it sets up the preferences, the local data folder and its log. */
	@Test
	public void startsWithItsPreferencesAndLog() throws Exception {
		MAKCorePlugin plugin = MAKCorePlugin.getDefault();
		Bundle bundle = Platform.getBundle("com.galtarel.mak.core");
		// getDefault is called first because the platform starts the bundle on first use, so it is
		// active by the time its state is read.
		assertEquals(Bundle.ACTIVE, bundle.getState());
		assertSame(bundle, plugin.getBundle());

		// default of the preference initializer that plugin.xml declares
		assertEquals(System.getProperty("user.name").toUpperCase(), MAKPreferences.getUser());
		// -Dmak.data.path, as start.sh gives it
		assertEquals(new File(System.getProperty("mak.data.path"), "Infor/MAK"), MAKPreferences.getLocalDataFolder());

		File log = plugin.getLogPath().append("mak.log").toFile();
		// The log sits under the workspace instance location, not under the local data folder.
		assertTrue(log.getPath(), log.getPath().startsWith(Platform.getInstanceLocation().getURL().getPath()));
		// Finding the start line with the bundle id and version shows the log was written during
		// start-up.
		assertTrue(log.getPath(), Files.readString(log.toPath()).contains("com.galtarel.mak.core 1.0.0 started"));
	}
}
