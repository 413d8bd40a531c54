/*
 * Retrieves the configuration descriptions from the inherited runtime in a single call that takes
 * no inputs, and keeps them for getResult.
 */
package com.galtarel.mak.core.m3.foundation.factory.handlers;

import com.galtarel.mak.core.m3.foundation.M3ConfigurationInfo;
import com.galtarel.mak.core.m3.foundation.factory.AbstractRequestHandler;
import com.galtarel.mak.util.MAKException;

public final class ListConfigurations extends AbstractRequestHandler {

	/**
	 * Empty array until run stores the runtime's answer, so the result does not start out null.
	 */
	private M3ConfigurationInfo[] m_result = new M3ConfigurationInfo[0];

	public ListConfigurations() {
		super();
	}

	public void run() throws MAKException {
		m_result = m_runtime.listConfigurations();
	}

	public M3ConfigurationInfo[] getResult() {
		return m_result;
	}

}
