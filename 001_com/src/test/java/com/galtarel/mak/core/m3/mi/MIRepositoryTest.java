package com.galtarel.mak.core.m3.mi;

import static org.junit.Assert.assertEquals;

import com.galtarel.mak.core.http.AbstractCredentialsProvider;
import com.galtarel.mak.core.http.MAKCredentialsProvider;
import com.galtarel.mak.core.m3.foundation.factory.M3RuntimeFactory;
import com.galtarel.mak.core.movex.ConfigurationProperties;
import com.galtarel.mak.core.movex.EnvironmentProperties;
import com.galtarel.mak.core.movex.MovexSystem;
import com.galtarel.mak.core.movex.MovexSystemFactory;
import com.galtarel.mak.stubs.m3.M3Server;

import java.io.File;
import java.util.List;

import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * MIRepository of the 14.2 system of the stand-in tree (stubs/m3, environment DEV), against the M3 BE server
 * stand-in on loopback with its MI port answering from stubs/mi/MRS001MI.txt: the MI port is the server's
 * boot.batchdispatcher.port, the MI user that of tools/mak/DEV/lpd.properties.
 */
public class MIRepositoryTest {

	/**
	 * Shared by the runtime and the system; the server asks for no authentication, so it answers
	 * null.
	 */
	private static final MAKCredentialsProvider NO_CREDENTIALS = new AbstractCredentialsProvider() {
		@Override
		public UsernamePasswordCredentials getCredentialsFromUser(String host, int port) {
			return null;
		}
	};

	private M3Server m_server;
	private MovexSystem m_system;

	@Before
	public void setUp() throws Exception {
		// Canonical, so the ".." is resolved and the server, the runtime and the system share one
		// absolute root path.
		File root = new File("../stubs/m3").getCanonicalFile();
		m_server = new M3Server("127.0.0.1", 0, root, new File("../stubs/mi/MRS001MI.txt"), null);
		m_server.start();
		// the system as the new project wizard makes it: the class path of the configuration from the server
		EnvironmentProperties ep = new EnvironmentProperties();
		ep.setServerAddress("127.0.0.1");
		ep.setServerPort(m_server.getPort());
		ep.setRootPath(root.getPath());
		ConfigurationProperties cp = new ConfigurationProperties();
		cp.setName("DEV");
		cp.setClassPath(M3RuntimeFactory.getRuntime(root.getPath(), "127.0.0.1", m_server.getPort(), NO_CREDENTIALS).getClassPath("DEV"));
		m_system = MovexSystemFactory.newMovexSystem(ep, cp, null);
		// Without it the system would not have this provider for its credentials.
		m_system.setMAKCredentialsProvider(NO_CREDENTIALS);
	}

	@After
	public void tearDown() throws Exception {
		m_server.stop();
	}

	@Test
	public void readsTransactionsOfProgram() throws Exception {
		MIRepository repository = new MIRepository(m_system);
		// The repository is closed in finally, even when an assertion fails.
		try {
			List<MITransaction> transactions = repository.listTransactions("MMS200MI");
			assertEquals(2, transactions.size());
			MITransaction first = transactions.get(0);
			// Transactions come back in the listed order: GetItmBasic first, LstByNumber second.
			assertEquals("MMS200MI GetItmBasic Get item basic data 20", first.getProgramName() + " " + first.getName() + " "
				+ first.getValue(MIFields.TRDS) + " " + first.getValue(MIFields.STAT));
			assertEquals("LstByNumber", transactions.get(1).getName());
		} finally {
			repository.close();
		}
	}
}
