package com.galtarel.mak.core.m3.foundation.http;

import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.DebugUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the active debug users and debug subsystems
 */
public final class DebugStatus {

	private Map<String, DebugUser> m_activeDebuggerUsers = new HashMap<String, DebugUser>();
	private List<DebugSubsystem> m_activeSubsystems = new ArrayList<DebugSubsystem>();

	/**
	 * Checks if the given user is an active debug user
	 * 
	 * @param user
	 * @return true if the user is currently active
	 */
	public boolean isActiveDebugUser(String user) {
		return m_activeDebuggerUsers.containsKey(user);
	}

	/**
	 * List the active subsystems for the given user; the configuration
	 * is not used for filtering
	 * 
	 * @param configuration
	 * @param user
	 * @return array of subsystems
	 */
	public DebugSubsystem[] listActiveSubsystems(String configuration, String user) {
		List<DebugSubsystem> list = new ArrayList<DebugSubsystem>();
		DebugSubsystem sys;
		for (int i = 0; i < m_activeSubsystems.size(); i++) {
			sys = m_activeSubsystems.get(i);
			// A subsystem without a user never matches, even when user is null.
			if (sys.getUser() != null && sys.getUser().equals(user))
				list.add(sys);
		}
		return list.toArray(new DebugSubsystem[list.size()]);
	}

	public DebugUser getDebugUser(String user) {
		return m_activeDebuggerUsers.get(user);
	}

	public void add(DebugUser dbgUsr) {
		// Keyed by user name, so a second DebugUser with the same name replaces the first.
		m_activeDebuggerUsers.put(dbgUsr.getUserName(), dbgUsr);
	}

	public void add(DebugSubsystem mvxDbgSys) {
		// Duplicates are kept; nothing checks for an entry that is already there.
		m_activeSubsystems.add(mvxDbgSys);
	}

	/**
	 * Returns the user's active subsystem, preferring one with a valid
	 * configuration equal to the given one
	 * 
	 * @param configuration
	 * @param user
	 * @return subsystem, or null if the user has none
	 */
	public DebugSubsystem getActiveSubsystem(String configuration, String user) {
		DebugSubsystem[] subsystems = listActiveSubsystems(configuration, user);
		DebugSubsystem subsystem = null;
		// Example: A (invalid), B (valid, other configuration), C (valid, matching) picks B over
		// A, then C over B.
		for (int i = 0; i < subsystems.length; i++) {
			subsystem = findMostAppropriate(subsystem, subsystems[i], configuration);
		}
		return subsystem;
	}

	/**
	 * A valid configuration beats an invalid one, then a match beats a non-match, and ties keep
	 * existing, so the earliest wins.
	 */
	private DebugSubsystem findMostAppropriate(DebugSubsystem existing, DebugSubsystem newSys, String configuration) {
		if (existing == null || !existing.hasValidConfiguration())
			return newSys;

		if (!newSys.hasValidConfiguration())
			return existing;

		if (existing.getConfiguration().equals(configuration))
			return existing;

		if (newSys.getConfiguration().equals(configuration))
			return newSys;

		return existing;
	}

}
