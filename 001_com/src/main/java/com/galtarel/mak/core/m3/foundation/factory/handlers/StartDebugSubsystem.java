/*
 * Starts a debug subsystem for a configuration and user through the inherited runtime, optionally
 * passing cono and divi values, and stores whether it started.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class StartDebugSubsystem extends AbstractRequestHandler {
	
	private String m_configuration;
	private String m_user;
	private String m_cono;
	private String m_divi;
	private boolean m_isStarted;
	
	public StartDebugSubsystem(String confName, String user) {
		this.m_configuration = confName;
		this.m_user = user;
	}
	
	/**
	 * Chains to the two-argument constructor so configuration and user are set the same way, then
	 * adds the extra pair.
	 */
	public StartDebugSubsystem(String confName, String user, String cono, String divi) {
		this(confName, user);
		this.m_cono = cono;
		this.m_divi = divi;
	}

	/**
	 * Starts with company and division only when both are given.
	 */
	public void run() throws MAKException {
		// If either value is null, for example cono given but divi null, the two-argument runtime
		// call is used and the given cono is ignored.
		if (m_cono != null && m_divi != null)
			m_isStarted = m_runtime.startDebugSubsystem(m_configuration, m_user, m_cono, m_divi);
		else
			m_isStarted = m_runtime.startDebugSubsystem(m_configuration, m_user);
	}

	public boolean getResult() {
		return m_isStarted;
	}

}
