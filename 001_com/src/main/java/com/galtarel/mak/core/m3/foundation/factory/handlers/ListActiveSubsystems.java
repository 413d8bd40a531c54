/*
 * Lists a user's active debug subsystems under a configuration through the inherited runtime, and
 * keeps the resulting array for getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class ListActiveSubsystems extends AbstractRequestHandler {

	private String m_configuration;
	private String m_user;
	private DebugSubsystem[] m_debugSubsystems;

	public ListActiveSubsystems(String configuration, String user) {
		this.m_configuration = configuration;
		this.m_user = user;
		// Gives getResult an empty array instead of null before run, so callers can loop over the
		// result straight away.
		m_debugSubsystems = new DebugSubsystem[0];
	}

	public void run() throws MAKException {
		m_debugSubsystems = m_runtime.listActiveSubsystems(m_configuration, m_user);
	}

	public DebugSubsystem[] getResult() {
		return m_debugSubsystems;
	}

}
