package com.galtarel.mak.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.galtarel.mak.core.preferences.MAKPreferences;
import com.galtarel.mak.core.util.License;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;

import org.junit.Test;

public class LicenseTest {

	/** No licence file (mak.dat) in the local data folder: the check refuses. */
	@Test
	public void refusesWithoutKey() {
		// The check is only expected to refuse while no licence file exists.
		assertFalse(new File(MAKPreferences.getLocalDataFolder(), License.SECURITY_FILE).exists());
		assertEquals(License.NOTACTIVE, License.check());
	}

	/** A key set against a licence server on this machine where nothing answers: the server is not found, nothing is active. */
	@Test
	public void keyAgainstNoServerIsRefused() throws Exception {
		int port;
		// Port 0 binds a free loopback port, and closing the socket at once leaves that port with
		// nothing listening.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = socket.getLocalPort();
		}
		MAKPreferences.setLicenseServerAddress("127.0.0.1");
		MAKPreferences.setLicenseServerPort(String.valueOf(port));

		int result = License.setLicense("NO-SUCH-KEY", MAKPreferences.getLicenseServerAddress(),
				Integer.parseInt(MAKPreferences.getLicenseServerPort()));
		// The result's own message is the assertion text, so a failure shows why the key was
		// refused.
		assertEquals(License.getLicenseMessage(result), License.SERVERNOTFOUND, result);
		assertEquals(License.NOTACTIVE, License.check());
	}
}
