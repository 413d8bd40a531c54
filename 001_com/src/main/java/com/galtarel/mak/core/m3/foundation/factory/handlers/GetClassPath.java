/*
 * Fetches the class path of one configuration from the inherited runtime, and exposes it through
 * getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class GetClassPath extends AbstractRequestHandler {
	
	/**
	 * Starts as an empty string, so getResult gives "" rather than null when run has not
	 * completed.
	 */
	private String m_classPath = "";
	private String m_configuration = "";
	
	public GetClassPath(String configuration) {
		this.m_configuration = configuration;
	}
	
	public void run() throws MAKException {
		m_classPath = m_runtime.getClassPath(m_configuration);
	}
	
	public String getResult() {
		return m_classPath;
	}
	
}
