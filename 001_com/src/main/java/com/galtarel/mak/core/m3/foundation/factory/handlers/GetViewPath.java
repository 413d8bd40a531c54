/*
 * Fetches the view path of one configuration from the inherited runtime, and stores it for
 * getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class GetViewPath extends AbstractRequestHandler {
	
	private String m_configuration;
	private String m_viewPath;

	public GetViewPath(String configuration) {
		this.m_configuration = configuration;
	}

	public void run() throws MAKException {
		m_viewPath = m_runtime.getViewPath(m_configuration);
	}
	
	/**
	 * Null until run has completed without throwing.
	 */
	public String getResult() {
		return m_viewPath;
	}
	
}
