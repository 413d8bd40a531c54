/*
 * Looks up one debug subsystem for a configuration and user through the inherited runtime, and
 * holds it for getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class GetActiveSubsystem extends AbstractRequestHandler {
	
	private String m_configuration;
	private String m_user;
	private DebugSubsystem m_activeSubsystem;

	public GetActiveSubsystem(String configuration, String user) {
		this.m_configuration = configuration;
		this.m_user = user;
	}

	public void run() throws MAKException {
		m_activeSubsystem = m_runtime.getActiveSubsystem(m_configuration, m_user);
	}
	
	/**
	 * Null until run has stored the runtime's answer; if run throws, the previous value stays.
	 */
	public DebugSubsystem getResult() {
		return m_activeSubsystem;
	}
	
}
