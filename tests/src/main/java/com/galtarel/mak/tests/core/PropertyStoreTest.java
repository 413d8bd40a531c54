package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;

import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.properties.storage.ResourcePropertyStore;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** N33: configuration properties kept as persistent properties of a project, the way Project stores them. */
public class PropertyStoreTest {

	private IProject m_project;

	@Before
	public void setUp() throws Exception {
		m_project = ResourcesPlugin.getWorkspace().getRoot().getProject("PropertyStoreTest");
		m_project.create(null);
		m_project.open(null);
	}

	@After
	public void tearDown() throws Exception {
		m_project.delete(true, true, null);
	}

	/** A class path longer than a persistent property holds is stored in parts and read back whole; a shorter one replaces every part. */
	@Test
	public void storesALongClassPathInParts() {
		StringBuilder classPath = new StringBuilder();
		// 150 entries of 33 to 35 characters make 5,140 characters. That is well past the 2 KB a
		// persistent property value may hold, so the store must split it.
		for (int i = 0; i < 150; i++) {
			classPath.append("/m3/env/DEV/Fix/MVX/HFix/bindbg").append(i).append(';');
		}
		ConfigurationProperties stored = new ConfigurationProperties();
		stored.setName("DEV");
		stored.setEnvironmentId("127.0.0.1_6666");
		stored.setClassPath(classPath.toString());
		stored.store(new ResourcePropertyStore(m_project));

		ConfigurationProperties loaded = new ConfigurationProperties();
		loaded.load(new ResourcePropertyStore(m_project));
		// Comparing lengths first separates a lost or repeated part from altered content.
		assertEquals(classPath.length(), loaded.getClassPath().length());
		assertEquals(classPath.toString(), loaded.getClassPath());
		assertEquals("DEV", loaded.getName());

		// A shorter value must replace every stored part; any leftover part would be joined onto
		// the new path when loading.
		stored.setClassPath("/m3/MVX/1420/base/bindbg");
		stored.store(new ResourcePropertyStore(m_project));
		loaded.load(new ResourcePropertyStore(m_project));
		assertEquals("/m3/MVX/1420/base/bindbg", loaded.getClassPath());
	}
}
