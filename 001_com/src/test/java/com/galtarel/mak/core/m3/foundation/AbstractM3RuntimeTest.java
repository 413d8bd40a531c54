package com.galtarel.mak.core.m3.foundation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galtarel.mak.core.http.AbstractCredentialsProvider;
import com.galtarel.mak.core.m3.foundation.factory.M3RuntimeFactory;
import com.galtarel.mak.stubs.m3.M3Server;
import com.galtarel.mak.util.MAKException;

import java.io.File;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The M3 runtime the program gets from M3RuntimeFactory for an M3 root, against the M3 BE server stand-in started
 * on loopback over that root (no authentication): the configurations, the class path of one, a debug user
 * activated then deactivated, and a configuration the server does not have.
 */
public abstract class AbstractM3RuntimeTest {

	private static final String USER = "MAKTEST";

	private M3Server m_server;
	private M3Runtime m_runtime;

	/** @return the M3 root the server and the factory are given (asked once a test) */
	protected abstract File getRoot() throws Exception;

	/** @return the entries of the class path of configuration DEV, '/'-separated */
	protected abstract String[] getExpectedClassPath();

	@Before
	public void startServer() throws Exception {
		// Asked once per test, so the server and the factory get the same root.
		File root = getRoot();
		// Port 0 lets the server take a free port, and the factory is given the port the server
		// reports.
		m_server = new M3Server("127.0.0.1", 0, root, null, null);
		m_server.start();
		// The server asks for no authentication, so the provider only ever answers null.
		m_runtime = M3RuntimeFactory.getRuntime(root.getPath(), "127.0.0.1", m_server.getPort(), new AbstractCredentialsProvider() {
			@Override
			public UsernamePasswordCredentials getCredentialsFromUser(String host, int port) {
				return null;
			}
		});
	}

	@After
	public void stopServer() throws Exception {
		// Each test starts its own server, so each stops it, even after a failing test.
		m_server.stop();
	}

	@Test
	public void listsConfigurationsAndClassPath() throws Exception {
		M3ConfigurationInfo[] configurations = m_runtime.listConfigurations();
		assertEquals(1, configurations.length);
		assertEquals("DEV", configurations[0].getName());
		// the server's relative entries, with the file and path separators of this machine
		String expected = String.join(File.pathSeparator, getExpectedClassPath()).replace('/', File.separatorChar);
		assertEquals(expected, m_runtime.getClassPath("DEV"));
	}

	@Test
	public void activatesThenDeactivatesDebugUser() throws Exception {
		assertFalse(m_runtime.isActiveDebugUser(USER));
		assertTrue(m_runtime.activateDebugUser(USER));
		assertTrue(m_runtime.isActiveDebugUser(USER));
		// Only deactivation names the configuration: DEV, the one the server lists.
		assertTrue(m_runtime.deactivateDebugUser("DEV", USER));
		assertFalse(m_runtime.isActiveDebugUser(USER));
	}

	@Test(expected = MAKException.class)
	public void refusesConfigurationServerDoesNotHave() throws Exception {
		// PRD is not among the server's configurations, so asking for its class path throws.
		m_runtime.getClassPath("PRD");
	}
}
