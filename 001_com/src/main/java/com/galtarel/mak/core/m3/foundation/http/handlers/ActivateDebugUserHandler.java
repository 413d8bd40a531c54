package com.galtarel.mak.core.m3.foundation.http.handlers;

import com.galtarel.mak.core.m3.foundation.http.AbstractHTMLResultHandler;
import com.galtarel.mak.util.MAKException;

import java.io.InputStream;

/**
 * This class implements an M3 ServerViewHandler that is used to activate
 * debugging in M3 ServerView for a particular user.
 * Usage 1. Initiate this handler with a string representing a user.
 * m_wsoHandler = new ActivateDebugUserHandler( "SUUSER1" ); 2. Perform a
 * request to ServerView with this handler as a parameter.
 * m_viewConnection.handle( m_wsoHandler ); 3. Collect the result of the
 * request. m_wsoHandler.getResult();
 */
public final class ActivateDebugUserHandler extends AbstractHTMLResultHandler
		implements ServerViewHandler {
	/**
	 * Inserted into the request URL as given, with no encoding.
	 */
	private String m_user;
	private boolean m_isDebugUserActivated;

	/**
	 * Construct an M3 ServerView handler that activates debugging for the
	 * given user.
	 */
	public ActivateDebugUserHandler(String user) {
		this.m_user = user;
	}

	/**
	 * Implements ServerViewHandler.getCommand
	 */
	public String getCommand(String baseURL) {
		// Server/dbg/set?p1=1&p2=SUUSERI&set=Activate
		String result = baseURL + "/dbg/set?p1=1&p2=" + m_user
				+ "&set=Activate";
		return result;
	}

	/**
	 * Implements ServerViewHandler.handleResponse
	 */
	public void handleResponse(InputStream response) throws MAKException {
		// The shared HTML parsing calls back into parseHTML with the page text.
		parseResponse(this, response);
	}

	public void parseHTML(String response) {
		// Success is a plain text search of the reply. A match that starts at the very first
		// character does not count, because the test is greater than zero.
		m_isDebugUserActivated = response.indexOf("activated") > 0;
	}

	/**
	 * When the handler has been handed over to the ServerView connection
	 * and the servers response has been handled properly by this object
	 * then this method may be called to retrieve the result of the ServerView
	 * request. The result indicates whether or not debugging was activated for
	 * the user.
	 * 
	 * @return true if debugging was activated for the user, false otherwise.
	 */
	public boolean getResult() {
		// Stays false until a response has been parsed.
		return m_isDebugUserActivated;
	}
}
