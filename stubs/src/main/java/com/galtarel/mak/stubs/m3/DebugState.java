package com.galtarel.mak.stubs.m3;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the M3 BE server stand-in: the debug users and debug subsystems, held in memory. A debug subsystem (name
 * "Sub:D:&lt;configuration&gt;:&lt;user&gt;", ports handed out in turn) is a JVM on its configuration's class path
 * with the JDK's JDWP agent listening on its debug port (a free port of loopback), for a debugger to attach to; it
 * runs {@link #main(String[])} until it is shut down, its user deactivated or the server stopped.
 */
final class DebugState {

	/** Subsystem type of debug subsystems in the Foundation API */
	static final int DEBUG_TYPE = 64;

	static final class Subsys {
		final String m_configuration;
		final String m_user;
		final int m_cono;
		final String m_divi;
		final int m_port;
		final int m_debugPort;
		final Date m_started = new Date();
		final Process m_jvm;

		Subsys(String configuration, String user, int cono, String divi, int port, String classPath) throws IOException {
			m_configuration = configuration;
			m_user = user;
			m_cono = cono;
			m_divi = divi;
			m_port = port;
			try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
				m_debugPort = free.getLocalPort();
			}
			String self;
			try {
				self = new File(DebugState.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			} catch (URISyntaxException e) {
				throw new IOException(e);
			}
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address=127.0.0.1:" + m_debugPort,
				"-cp", classPath + File.pathSeparator + self, DebugState.class.getName(), getName());
			m_jvm = pb.redirectErrorStream(true).start();
			// the agent says so once it listens
			BufferedReader out = new BufferedReader(new InputStreamReader(m_jvm.getInputStream(), StandardCharsets.UTF_8));
			String line = out.readLine();
			if (line == null || !line.startsWith("Listening for transport dt_socket")) {
				m_jvm.destroy();
				throw new IOException("The debug subsystem " + getName() + " did not start: " + line);
			}
		}

		String getKey() {
			return m_configuration + ":" + m_user;
		}

		String getName() {
			return "Sub:D:" + getKey();
		}
	}

	private final Set<String> m_users = new LinkedHashSet<String>();
	private final Map<String, Subsys> m_subsystems = new LinkedHashMap<String, Subsys>();
	private int m_nextPort;

	/**
	 * @param firstPort the port given to the first subsystem (its debug port is the next one)
	 */
	DebugState(int firstPort) {
		m_nextPort = firstPort;
	}

	/**
	 * @return the active user's name as it was activated (users match case-insensitively), or null
	 */
	private String known(String user) {
		for (String active : m_users) {
			if (active.equalsIgnoreCase(user.trim())) {
				return active;
			}
		}
		return null;
	}

	/**
	 * @return false if the user was active already or no user is given
	 */
	synchronized boolean activate(String user) {
		return user.trim().length() > 0 && known(user) == null && m_users.add(user.trim());
	}

	/**
	 * Deactivates the user and shuts down the user's debug subsystems.
	 *
	 * @return false if the user was not active
	 */
	synchronized boolean deactivate(String user) {
		String name = known(user);
		for (Subsys s : listSubsystems()) {
			if (s.m_user.equals(name)) {
				shutdown(s.getName());
			}
		}
		return name != null && m_users.remove(name);
	}

	synchronized boolean isActive(String user) {
		return known(user) != null;
	}

	synchronized List<String> listUsers() {
		return new ArrayList<String>(m_users);
	}

	synchronized List<Subsys> listSubsystems() {
		return new ArrayList<Subsys>(m_subsystems.values());
	}

	synchronized Subsys find(String key) {
		for (Subsys s : m_subsystems.values()) {
			if (s.getKey().equals(key)) {
				return s;
			}
		}
		return null;
	}

	synchronized Subsys find(int cono, String divi) {
		for (Subsys s : m_subsystems.values()) {
			if (s.m_cono == cono && s.m_divi.equals(divi)) {
				return s;
			}
		}
		return null;
	}

	/**
	 * Gets the user's debug subsystem for the configuration, starting it if none runs.
	 *
	 * @param cono company the subsystem is fixed to, or 0
	 * @param classPath the class path of its JVM
	 * @throws IllegalStateException if the user is not an active debug user
	 * @throws IOException if its JVM does not start
	 */
	synchronized Subsys start(String configuration, String user, int cono, String divi, String classPath) throws IOException {
		String name = known(user);
		if (name == null) {
			throw new IllegalStateException("User " + user + " is not an active debug user");
		}
		Subsys existing = find(configuration + ":" + name);
		if (existing != null && existing.m_cono == cono && existing.m_divi.equals(divi)) {
			return existing;
		} else if (existing != null) {
			shutdown(existing.getName());
		}
		Subsys s = new Subsys(configuration, name, cono, divi, m_nextPort, classPath);
		m_nextPort += 2;
		m_subsystems.put(s.getName(), s);
		return s;
	}

	/**
	 * @return false if no such subsystem runs
	 */
	synchronized boolean shutdown(String name) {
		Subsys s = m_subsystems.remove(name);
		if (s == null) {
			return false;
		}
		s.m_jvm.destroy();
		return true;
	}

	/** Shuts down every debug subsystem. */
	synchronized void close() {
		for (Subsys s : listSubsystems()) {
			shutdown(s.getName());
		}
	}

	/**
	 * The program of a debug subsystem's JVM: it waits for requests on its input, and ends when the input ends (the
	 * server is gone).
	 *
	 * @param args the subsystem's name
	 */
	public static void main(String[] args) throws IOException {
		while (System.in.read() >= 0) {
			// no requests are served
		}
	}
}
