package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.m3.classpath.M3ClassPathEntry;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.tests.M3Fixture;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.junit.Test;

public class LocalCacheTest {

	private static final String VFIX_ZIP = "env/DEV/Fix/MVX/VFix/env_DEV_Fix_MVX_VFix_bindbg.zip";

	/**
	 * N10: with the local BE cache on (as the project factory updates it), the VFix bin folder of the M3 class path
	 * is zipped into the local cache and copied to &lt;makhome&gt;/cache, the Foundation jar copied; the class path
	 * entry then points into the local cache.
	 */
	@Test
	public void zipsClasspathFoldersIntoTheCaches() throws Exception {
		M3Fixture fixture = M3Fixture.start();
		// The location read here is put back in the finally block, so the temporary cache folder
		// does not carry into later tests.
		String location = MAKPreferences.getLocalBECacheLocation();
		try {
			File local = Files.createTempDirectory("mak-becache").toFile();
			MAKPreferences.setM3CacheLocation(local.getPath());
			MovexSystem system = fixture.getSystem();
			system.setUseLocalCache(true);
			system.updateLocalCache();
			// The cache is filled by jobs, so the checks wait for them before reading the zips.
			M3Fixture.waitForJobs();

			File shared = new File(fixture.getRoot(), "tools/mak/cache");
			assertEquals(shared, system.getMAKHomeCachePath().toFile());
			// The local cache and the shared MAK-home cache must each hold the same zip, with the
			// one class and nothing else.
			for (File zipFile : new File[] { new File(local, VFIX_ZIP), new File(shared, VFIX_ZIP) }) {
				try (ZipFile zip = new ZipFile(zipFile)) {
					List<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toList());
					assertEquals(List.of("mvx/out/obj/MMS001OUT.class"), names);
				}
			}
			assertTrue(new File(local, "FND/F14200/Foundation.jar").isFile());

			File vfix = new File(fixture.getRoot(), "env/DEV/Fix/MVX/VFix/bindbg");
			// Entries are matched on their original path, and the failure message lists the whole
			// class path when none matches.
			M3ClassPathEntry entry = Arrays.stream(system.getClasspath()).filter(e -> e.getOriginalPath().toFile().equals(vfix))
					.findFirst().orElseThrow(() -> new AssertionError(Arrays.toString(system.getClasspath())));
			assertEquals(new File(local, VFIX_ZIP), entry.getPath().toFile());

			// the jar changed on the server after it was cached: the next update copies it again
			File jar = new File(fixture.getRoot(), "FND/F14200/Foundation.jar");
			Files.writeString(jar.toPath(), "changed on the server");
			// Setting the server copy a minute (60000 ms) later than the cached copy makes it
			// newer. Rewriting the file alone could leave both with the same timestamp.
			jar.setLastModified(new File(local, "FND/F14200/Foundation.jar").lastModified() + 60000);
			system.updateLocalCache();
			M3Fixture.waitForJobs();
			assertEquals("changed on the server", Files.readString(new File(local, "FND/F14200/Foundation.jar").toPath()));
		} finally {
			MAKPreferences.setM3CacheLocation(location);
			fixture.tearDown();
		}
	}
}
