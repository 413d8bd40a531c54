/*
 * Wraps one call to the inherited runtime that activates a debug user, and stores the boolean it
 * returns for getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class ActivateDebugUser extends AbstractRequestHandler {

	private String m_user;
	private boolean m_isDebugUserActivated;

	/**
	 * @param user the user identifier to activate
	 */
	public ActivateDebugUser(String user) {
		this.m_user = user;
	}

	public void run() throws MAKException {
		// If the runtime call throws, the assignment never happens, so the flag keeps its earlier
		// value (false on a fresh handler).
		m_isDebugUserActivated = m_runtime.activateDebugUser(m_user);
	}

	public boolean getResult() {
		return m_isDebugUserActivated;
	}

}
