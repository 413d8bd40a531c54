/*
 * Exercises entity locks against the fixture's M3 tree: the test takes a lock on an OutInterface
 * entity, reads back the properties file the lock writes, checks that a lock attempt under another
 * user fails, then unlocks and checks that the file and the manager's listing are gone. The
 * current user is a global preference that the test switches, so the field captures it and
 * tearDown restores it.
 */
package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.galtarel.mak.core.lock.Lock;
import com.galtarel.mak.core.lock.LockManager;
import com.galtarel.mak.core.lock.LockManagerFactory;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.tests.M3Fixture;
import com.galtarel.mak.util.MAKException;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** N17: entity locks as files under &lt;makhome&gt;/&lt;env&gt;/locks of the M3 tree copy. */
public class LockTest {

	private M3Fixture m_fixture;

	/**
	 * Read when the test instance is built, before the test switches the user to OTHER, so
	 * tearDown can write the original value back.
	 */
	private final String m_user = MAKPreferences.getUser();

	@Before
	public void setUp() throws Exception {
		m_fixture = M3Fixture.start();
	}

	@After
	public void tearDown() throws Exception {
		// Restoring the user first keeps a failed assertion after setUser("OTHER") from leaving
		// OTHER as the user for later tests.
		MAKPreferences.setUser(m_user);
		m_fixture.tearDown();
	}

	/** Lock, the .lck file with user/ip/created/A/N, a second user refused, unlock. */
	@Test
	public void locksRefusesAnotherUserAndUnlocks() throws Exception {
		MovexSystem system = m_fixture.getSystem();
		LockManager manager = LockManagerFactory.getInstance();
		Lock lock = manager.getLockFor(system, "OutInterface", "MVX", "mvx/out/obj/MMS001OUT");
		lock.lock();
		lock.setActionNumber("AN17");

		// The file name joins type, component and entity path with dots: OutInterface, MVX and
		// mvx/out/obj/MMS001OUT give OutInterface.MVX.mvx.out.obj.MMS001OUT.lck.
		File file = new File(m_fixture.getRoot(), "tools/mak/DEV/locks/OutInterface.MVX.mvx.out.obj.MMS001OUT.lck");
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			properties.load(in);
		}
		assertEquals(m_user, properties.getProperty("User"));
		assertFalse(properties.getProperty("IP").isEmpty());
		// Created must be a four-digit year, two-digit month and day, then hour and minute in
		// brackets.
		assertTrue(properties.getProperty("Created"), properties.getProperty("Created").matches("\\d{4}-\\d\\d-\\d\\d \\(\\d\\d:\\d\\d\\)"));
		assertEquals("AN17", properties.getProperty("ActionNumber"));
		// findMatching takes the dotted entity name, not the slash path given to getLockFor.
		assertEquals(1, manager.findMatching(system, "OutInterface", "MVX", "mvx.out.obj.MMS001OUT").length);

		MAKPreferences.setUser("OTHER");
		try {
			lock.lock();
			fail("locked by a second user");
		} catch (MAKException e) {
			// The refusal arrives wrapped: the owner message is on the cause of the MAKException.
			assertEquals("Already locked by " + m_user, e.getCause().getMessage());
		}
		assertFalse(lock.isLockedByCurrentUser());
		// Switched back before unlock, since the lock belongs to the original user.
		MAKPreferences.setUser(m_user);

		lock.unlock();
		assertFalse(file.exists());
		assertFalse(lock.isLocked());
		assertEquals(0, manager.getLocks(system).length);
	}
}
