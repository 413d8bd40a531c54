package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.core.m3.foundation.DebugUser;
import com.galtarel.mak.core.m3.foundation.http.AbstractHTMLResultHandler;
import com.galtarel.mak.util.MAKException;

import java.io.InputStream;

/**
 * Deactivates a debug user through the link that the server gave for that user.
 */
public final class DeactivateDebugUserHandler extends AbstractHTMLResultHandler
		implements ServerViewHandler {
	private boolean m_isDebugUserDeactivated;

	private DebugUser m_debugUser;

	public DeactivateDebugUserHandler(DebugUser debugUser) {
		this.m_debugUser = debugUser;
	}

	/**
	 * Extracts the result of the operation
	 * 
	 * @param response
	 *            text contents
	 */
	public void parseHTML(String response) {
		// A plain text search of the reply. A match at index zero does not count.
		m_isDebugUserDeactivated = response.indexOf("deactivated") > 0;
	}

	/**
	 * Implements ServerViewHandler.getCommand
	 */
	public String getCommand(String baseURL) {
		// The base URL is ignored. The full URL comes from the DebugUser, which is built from a
		// Deactivate link on the status page.
		return m_debugUser.getDeactivateURL().toString();
	}

	/**
	 * Implements ServerViewHandler.handleResponse
	 */
	public void handleResponse(InputStream response) throws MAKException {
		parseResponse(this, response);
	}

	/**
	 * Returns the parsed result of the operation
	 * 
	 * @return true if the operation completed successfully, false otherwise
	 */
	public boolean getResult() {
		return m_isDebugUserDeactivated;
	}
}
