/*
 * Shuts down one given debug subsystem through the inherited runtime, and records the boolean it
 * reports for getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.DebugSubsystem;
import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class ShutdownDebugSubsystem extends AbstractRequestHandler {
	
	private DebugSubsystem m_debugSubsystem;
	private boolean m_isShutDown;
	
	public ShutdownDebugSubsystem(DebugSubsystem debugSystem) {
		this.m_debugSubsystem = debugSystem;
	}
	
	public void run() throws MAKException {
		m_isShutDown = m_runtime.shutdownDebugSubsystem(m_debugSubsystem);
	}
	
	/**
	 * False on a fresh handler; it reflects the runtime's answer only after run returns normally.
	 */
	public boolean getResult() {
		return m_isShutDown;
	}
	
}
