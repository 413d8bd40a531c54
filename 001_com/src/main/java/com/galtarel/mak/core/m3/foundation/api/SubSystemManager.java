/*
 * Starts and shuts down per-user debug subsystems through a Supervisor reached over HTTP
 * communication at a fixed address and port, with SSL as chosen in the constructor. Each public
 * method first calls getSupervisor(), which connects once and caches the result in m_supervisor
 * for later calls. Starting makes sure the user is debug-enabled, shuts down any matching
 * subsystem, and then asks the supervisor for a new one. The subsystem is keyed either by a
 * context built from cono and divi or by the configuration name. findSubSystem applies the same
 * cono/divi-or-configuration rule, so start and shutdown address the same subsystem.
 */
package com.galtarel.mak.core.m3.foundation.api;

import com.galtarel.foundation.api.Communication;
import com.galtarel.foundation.api.entity.Subsystem;
import com.galtarel.foundation.api.entity.Supervisor;
import com.galtarel.foundation.api.entity.types.MovexContext;
import com.galtarel.foundation.api.entity.types.SubsKey;
import com.galtarel.foundation.api.http.HTTPCommunication;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

public class SubSystemManager {

	private static final int MIN_PORT = 1024;
	private static final int MAX_PORT = 65536;
	private String m_address;
	private int m_port;
	private boolean m_useSSL;

	private Supervisor m_supervisor;

    public SubSystemManager(String address, int port, boolean useSSL) {
        m_address = address;
        m_port = port;
        m_useSSL = useSSL;
    }
    
	/**
	 * activateDebugUser either returns true or throws, so the body runs whenever the user check
	 * does not fail. The method returns false only when the configuration path gets no subsystem
	 * back. Any failure, including a NumberFormatException from a non-numeric cono, is rethrown
	 * wrapped in an Exception that names all four inputs.
	 */
	public final boolean startDebugSubsystem(String configuration, String user, String cono, String divi) throws Exception {

		try {
			getSupervisor();

			if (isActiveDebugUser(user) || activateDebugUser(user)) {
				Subsystem sub = findSubSystem(configuration, user, cono, divi);
				// An existing subsystem for the same user and key is shut down first, so the
				// supervisor call below starts a new one instead of finding the old one.
				if (sub != null) {
					shutdownDebugSubsystem(configuration, user, cono, divi);
				}

				// If cono and divi are given we want to start a debug sub for the system
				// config, but with a fixed context
				if (cono != null && divi != null) {
					MovexContext context = new MovexContext(Integer.parseInt(cono), divi);
					if (m_supervisor.getDebugSubsystem(user, context) != null) {
						return true;
					} else {
						return false;
					}
				}

				// A configuration of "MVX" becomes an empty name here, so the key is built from
				// "".
				String sysConf = getValidConfigName(configuration);
				SubsKey subsKey = new SubsKey(sysConf);
				if (m_supervisor.getDebugSubsystem(user, subsKey) != null) {
					return true;
				}
			}
		} catch (IOException ioe) {
			throw new Exception("Failed to start debug subsystem for user=" + user + ", configuration="
					+ configuration + ", cono=" + cono + ", divi=" + divi, ioe);
		} catch (Exception e) {
			throw new Exception("Failed to start debug subsystem for user=" + user + ", configuration="
					+ configuration + ", cono=" + cono + ", divi=" + divi, e);
		}

		return false;
	}

	
	/**
	 * With cono and divi, looks up by context and drops a result whose sysConf does not end in ":"
	 * plus the user, compared case-insensitively. For example, sysConf "TST:USER1" matches user
	 * "user1". Otherwise it looks up the key sysConf + ":" + user; for configuration "MVX" and
	 * user "U1", the key is ":U1". Returns null when nothing matches.
	 */
	private Subsystem findSubSystem(String config, String user, String cono, String divi) throws Exception {
		String sysConf = getValidConfigName(config);
		SubsKey subsKey = new SubsKey(sysConf + ":" + user);

		Subsystem sub = null;
		try {
			if (cono != null && divi != null) {
				MovexContext context = new MovexContext(Integer.parseInt(cono), divi);
				sub = m_supervisor.findSubsystem(64, context);
				if (sub != null && !sub.getSubsKey().getSysConf().toUpperCase().endsWith(":" + user.toUpperCase())) {
					sub = null; // another user's subsystem on the same context
				}
			} else {
				sub = m_supervisor.getFindSubsystem(64, false, subsKey);
			}
		} catch (IOException ioe) {
			throw new Exception("Failed to find subsystem for config " + config + ", user " + user, ioe);
		}

		return sub;
	}

	
	/**
	 * Throws when no matching subsystem exists. Otherwise returns whatever sub.shutdown(0)
	 * reports.
	 */
	public final boolean shutdownDebugSubsystem(String config, String user, String cono, String divi) throws Exception {
		try {
			getSupervisor();

			Subsystem sub = findSubSystem(config, user, cono, divi);
			if (sub == null) {
				throw new Exception("Failed to shutdown debug subsystem because sub system " + config + ":" + user
						+ " could not be found.");
			}

			if (!sub.shutdown(0)) {
				return false;
			}
		} catch (IOException e) {
			throw new Exception("Failed to shutdown debug subsystem ", e);			
		}

		return true;
	}

	/**
	 * The match is exact and case-sensitive, so "mvx" passes through unchanged. Null also passes
	 * through unchanged.
	 */
	private String getValidConfigName(String name) {
        if ("MVX".equals(name)) {
        	return "";
        }
        return name;
    }

	/**
	 * The address check runs before any connection is made. m_supervisor is assigned only after a
	 * supervisor was obtained, so a failed attempt is retried on the next call.
	 */
	private void getSupervisor() throws Exception {
        if (m_supervisor != null) {
            return;
        }
        checkServerAddress(m_address, m_port);
        Supervisor supervisor = getSupervisor(m_address, m_port, null, null);
        m_supervisor = supervisor;
    }

	/**
	 * A null supervisor from the communication is turned into an Exception. An IOException's
	 * message text is carried into the new Exception.
	 */
	private Supervisor getSupervisor(String address, int port, String name, String pass) throws Exception {
		try {
			Communication communication = getComm(address, port, name, pass);
			Supervisor supervisor = communication.getSupervisor();
			if (supervisor == null) {
				String message = "Error during system foundation communication. Failed to get a FND supervisor ("
						+ address + ", " + port + ", " + name + ", " + pass + ")";
				throw new Exception("Error during system foundation communication. Failed to get a FND supervisor "
						+ message);
			}
			return supervisor;
		} catch (IOException e) {
			throw new Exception("Error during system foundation communication. Failed to get a FND supervisor "
					+ e.getMessage());
		}
	}

	private Communication getComm(String address, int port, String name, String pass) throws Exception {
		Communication comm = null;
		try {
			comm = new HTTPCommunication(address, port, name, pass, m_useSSL);
		} catch (MalformedURLException e) {
			throw new Exception("Failed to connect through foundation API", e);
		}
		return comm;
	}

	/**
	 * Rejects a null or empty address and any port outside MIN_PORT..MAX_PORT, inclusive at both
	 * ends; for example, port 80 fails and 8080 passes.
	 */
	private static void checkServerAddress(String address, int port) throws Exception {
		if (address == null || address.length() == 0) {
			throw new Exception("Invalid server address: " + " " + address);
		}
		if ((port < MIN_PORT) || (port > MAX_PORT)) {
			throw new Exception("Invalid server port: " + port);
		}
	}

	
	/**
	 * Returns false when no supervisor has been obtained. Names are compared after upper-casing
	 * both sides, so "user1" matches "USER1".
	 */
	private boolean isActiveDebugUser(String user) throws Exception {
        try {
			if (m_supervisor != null) {
				Iterator<String> it = m_supervisor.listDebugEnabledUsers();
				while (it.hasNext()) {
					String active = it.next();
					if (active.toUpperCase().equals(user.toUpperCase())) {
						return true;
					}
				}
			}
			return false;
		} catch (IOException e) {
			throw new Exception("Failed to check if user " + user + " is an active debug user", e);
		}
    }

	/**
	 * Returns true only when the supervisor enables the user. Every other outcome throws, so this
	 * never returns false.
	 */
	private boolean activateDebugUser(String user) throws Exception {
		try {
			if (m_supervisor != null && m_supervisor.enableDebugUser(user)) {
				return true;
			}
		} catch (IOException e) {
			throw e;
		}
		throw new Exception("Failed to activate debug user " + user + " on " + m_address + ".");
	}

}
