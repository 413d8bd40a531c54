/*
 * Asks the inherited runtime whether a user is an active debug user, and keeps the boolean answer
 * for getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class IsActiveDebugUser extends AbstractRequestHandler {
	
	private String m_user;
	private boolean m_isActiveDebugUser;

	public IsActiveDebugUser(String user) {
		this.m_user = user;
	}

	public void run() throws MAKException {
		m_isActiveDebugUser = m_runtime.isActiveDebugUser(m_user);
	}
	
	/**
	 * Stays false until a run call returns without throwing.
	 */
	public boolean getResult() {
		return m_isActiveDebugUser;
	}
	
}
