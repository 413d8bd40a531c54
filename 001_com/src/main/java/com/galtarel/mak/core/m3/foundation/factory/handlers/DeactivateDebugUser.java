/*
 * Deactivates a debug user under a given configuration through the inherited runtime, and keeps
 * the returned boolean for getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class DeactivateDebugUser extends AbstractRequestHandler {

	private String m_configuration;
	private String m_user;
	private boolean m_isDebugUserDeactivated;

	public DeactivateDebugUser(String configuration, String user) {
		this.m_configuration = configuration;
		this.m_user = user;
	}

	public void run() throws MAKException {
		m_isDebugUserDeactivated = m_runtime.deactivateDebugUser(m_configuration, m_user);
	}

	/**
	 * Reads false until run has completed without throwing, because an unassigned boolean field
	 * defaults to false.
	 */
	public boolean getResult() {
		return m_isDebugUserDeactivated;
	}

}
