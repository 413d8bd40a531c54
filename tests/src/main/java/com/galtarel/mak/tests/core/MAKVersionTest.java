/*
 * Checks how version.mak in the MAK home records the MAK versions that touched an M3 install. The
 * first test lets project creation write the marker from a background job, so it waits for jobs
 * before reading; the second writes a newer version's marker by hand and calls setVersion twice to
 * show the current version is added once as an older entry. load is the shared reader for both.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.galtarel.mak.core.MAKCst;
import com.galtarel.mak.core.version.MAKVersion;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class MAKVersionTest {

	private static final String VERSION = MAKCst.MAK_VERSION;

	/**
	 * N30: opening the MAK project of an M3 install writes version.mak in its MAK home once (a job): this MAK
	 * version, the IP and time.
	 */
	@Test
	public void projectMarksItsInstall() throws Exception {
		M3Fixture fixture = M3Fixture.startWithProjects();
		try {
			assertEquals(fixture.getRoot(), fixture.getProject().getMovexSystem().getRootPath().toFile());
			M3Fixture.waitForJobs();

			Properties marker = load(new File(fixture.getRoot(), "tools/mak/version.mak"));
			assertEquals(VERSION, marker.getProperty("mak.version"));
			assertNotNull(marker.getProperty("mak." + VERSION + ".ip"));
			assertNotNull(marker.getProperty("mak." + VERSION + ".timestamp"));
			// Exactly three keys on a fresh install: the version, plus this version's ip and
			// timestamp, with no numbered older-version entries.
			assertEquals(3, marker.size());
		} finally {
			fixture.tearDown();
		}
	}

	/** A newer MAK already marked the install: this one is listed as an older version, once. */
	@Test
	public void listsAnOlderVersionBesideTheNewer() throws Exception {
		File home = Files.createTempDirectory("mak-version").toFile();
		File file = new File(home, "version.mak");
		Properties newer = new Properties();
		newer.setProperty("mak.version", "99.0.0");
		try (OutputStream out = new FileOutputStream(file)) {
			newer.store(out, null);
		}
		new MAKVersion().setVersion(home);
		// The repeated call must not add a second entry, so mak.version.2 stays absent.
		new MAKVersion().setVersion(home);

		Properties marker = load(file);
		assertEquals("99.0.0", marker.getProperty("mak.version"));
		assertEquals(VERSION, marker.getProperty("mak.version.1"));
		assertEquals(null, marker.getProperty("mak.version.2"));
		assertNotNull(marker.getProperty("mak." + VERSION + ".ip"));
	}

	private static Properties load(File file) throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		return properties;
	}
}
